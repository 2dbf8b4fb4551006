/*
 * Models a macro with port capability 2RW whose dynamic power and latency are derived from three
 * component macros, the first held as a MacroArray. The constructor records each component with
 * its count in an ordered map, and equality and hashing look only at that map.
 * getMacroDynamicPower builds the per-capability breakups once from the components' single-port
 * read and write costs, fills in the missing totals, and caches the result. Latency is taken from
 * the slowest component.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.CellCountBreakup;
import com.lorravik.estimator.common.DynamicPowerBreakup;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroDynamicPower;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.Words;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MM_2RW_A56 extends MM_2RW_ABSTRACT implements MacroLike {

	private final MacroArray<MacroLike> type1;
	private final int type1_n;

	public static final Roles type1_roles = new Roles("BASE");

	private final MacroLike type2;
	private final int type2_n;

	public static final Roles type2_roles = new Roles("UNDEFINED");

	private final MacroLike type3;
	private final int type3_n;

	public static final Roles type3_roles = new Roles("UNDEFINED");

	private final BankCount n;

	private final WordsArray ws;

	private final Bits bP;

	private final Bits p;

	private final Words wP;

	private final Bits bPP;

	private final NumBanks numBanks;

	private final Double gateCount;

	public String getAlgo() {
		return "2RW_A56";
	}
	
	public String getActualAlgo() {
		return "2RW_A56";
	}

	/**
	 * Maps the slot names to (component, count) pairs. equals and hashCode use only this map, so
	 * two instances that differ only in n, ws, bP, p, wP, bPP, numBanks or gateCount compare
	 * equal.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;
	/**
	 * Lazily filled hash. The cached value holds only while the map returned by types() is not
	 * modified after construction.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Holds the built dynamic power. Null means it has not been computed yet.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	
	/**
	 * Adds the power cache to the superclass's references. The hash cache is not listed here.
	 */
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// The check and the set are not atomic, so concurrent first calls may each compute the
		// hash, but they all store the same value.
		if ( hashCode == null ) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals this one.
		if (getClass() != obj.getClass())
			return false;
		MM_2RW_A56 other = (MM_2RW_A56) obj;
		return this._types.equals(other._types);
	}

	public MM_2RW_A56(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f, final Words w, final Bits b, final BankCount _n, final WordsArray _ws, final Bits _bP, final Bits _p,
			final Words _wP, final Bits _bPP, final NumBanks _numBanks, final Double _gateCount, final MacroArray<MacroLike> type1, final int type1_n, final MacroLike type2, final int type2_n,
			final MacroLike type3, final int type3_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.n = _n;
		this.ws = _ws;
		this.bP = _bP;
		this.p = _p;
		this.wP = _wP;
		this.bPP = _bPP;
		this.numBanks = _numBanks;
		this.gateCount = _gateCount;
		// The insertion order type1, type2, type3 fixes the iteration order seen by toString and
		// by callers of types().
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Pair<Object, Integer>(this.type1, this.type1_n));
		this._types.put("type2", new Pair<Object, Integer>(this.type2, this.type2_n));
		this._types.put("type3", new Pair<Object, Integer>(this.type3, this.type3_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if ( mdyn == null ) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = this.getCellCountBreakup();
			// NOOP's total is a breakup constructed from _c alone, without any component access
			// cost.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// RS and WS come from type2, RC and WC from type3, and RB and WB from type1. The type2
			// and type3 write costs are doubled here, so every formula below counts them twice.
			final DynamicPowerBreakup RS = AlgoUtils.dpb(this.type2, "1R", _c);
			final DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(this.type2, "1W", _c), _c);
			final DynamicPowerBreakup RC = AlgoUtils.dpb(this.type3, "1R", _c);
			final DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(this.type3, "1W", _c), _c);
			final DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.dpb(this.type1, "1W", _c);
			// A 1R read touches each of the three components once. With every dpb equal to 1 and
			// add, mult and max acting arithmetically, the cost is 3.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.add(AlgoUtils.add(RS, RB, _c), RC, _c));
			// Read-only and write-only capabilities get null on the opposite side, and the totals
			// loop then uses the non-null side.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			// A 1W write reads type2 and type3, then adds only the larger of the type1 write and
			// the doubled type3 write. WS is not included. With unit values this gives 1 + 1 +
			// max(1, 2) = 4.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.add(RS, RC, _c), AlgoUtils.max(WB, WC), _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c));
			// A 1R1W write charges every component write. With unit values it costs 1 + 1 + 1 + 2
			// + 2 = 7, and together with its read of 3 the total below is 10.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RC, _c), WB, _c), WC, _c), WS, _c));
			// 2R doubles each component read, giving 6 with unit values.
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RB, _c), AlgoUtils.mult(2, RS, _c), _c), AlgoUtils.mult(2, RC, _c), _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
			// With unit values a 2W write costs 2 + 2 + 1 + 2 + 2 = 9.
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"),
					AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), RC, _c), WC, _c), AlgoUtils.mult(2, WB, _c), _c));
			// assumes total = read + write for all commands
			for (PortCapability pc : mdyn.portCapSet()) {
				// Only capabilities without a total are filled. The total is read plus write, or
				// whichever side is non-null, and it stays null when both sides are null.
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			// Stored only after the whole structure is built. Concurrent first callers may each
			// build one, and the last set wins.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
	}	
	
	@Override
	public String toString() {
		// AtomicReference.toString prints the held value, so both caches show null until hashCode
		// or getMacroDynamicPower has run.
		return "MM_2RW_A56(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n
				+ ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", bPP=" + this.bPP + ", numBanks=" + this.getNumBanks() + ", gateCount="
				+ this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {
		return numBanks;
	}

	@Override
	public Double getGateCount() {
		return gateCount;
	}

}
