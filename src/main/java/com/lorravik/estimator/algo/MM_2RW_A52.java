/*
 * Models a composite memory macro with three sub-macros, like its sibling classes, but records
 * dynamic power per port capability as separate read and write parts. Construction stores the
 * sub-macros with their counts in _types, which alone defines equality and the cached hash.
 * getMacroDynamicPower fills in read and write breakups, explicitly setting the unused side to
 * null. A final pass then derives each total, and the table is cached in _dpRef. Latency is the
 * slowest of the three sub-macros.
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

public class MM_2RW_A52 extends MM_2RW_ABSTRACT implements MacroLike {

	/**
	 * Both algorithm names return the same literal.
	 */
	@Override
	public String getAlgo() {
		return "2RW_A52";
	}

	@Override
	public String getActualAlgo() {
		return "2RW_A52";
	}

	/**
	 * Extends a copy of the superclass's list with _dpRef, so the cached power table is offered
	 * together with the inherited references.
	 */
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(this._dpRef);
		return ret;
	}

	/**
	 * Computed from _types on the first call and then reused. It matches equals, which also looks
	 * only at _types.
	 */
	@Override
	public int hashCode() {
		Integer ih = this._hashCodeRef.get();
		if (ih == null) {
			ih = this._types.hashCode();
			this._hashCodeRef.set(ih);
		}
		return ih;
	}

	/**
	 * Only the exact same class qualifies. Equality rests solely on the sub-macro and count pairs,
	 * not on the bank, width or gate-count arguments.
	 */
	@Override
	public boolean equals(final Object x) {
		if (this == x) {
			return true;
		}
		if (x == null) {
			return false;
		}
		if (this.getClass() != x.getClass()) {
			return false;
		}
		final MM_2RW_A52 _foo = (MM_2RW_A52) x;
		return this._types.equals(_foo._types);
	}

	/**
	 * type1 is a MacroArray and the others are single macros; the counts feed only _types and
	 * toString.
	 */
	final private MacroArray<MacroLike> type1;
	final private int type1_n;

	public static final Roles type1_roles = new Roles("BASE");

	final private MacroLike type2;
	final private int type2_n;

	public static final Roles type2_roles = new Roles("UNDEFINED");

	final private MacroLike type3;
	final private int type3_n;

	public static final Roles type3_roles = new Roles("UNDEFINED");

	final private BankCount n;
	final private WordsArray ws;
	final private Bits bP;
	final private Bits p;
	final private Words wP;
	final private NumBanks numBanks;
	final private Double gateCount;
	final private LinkedHashMap<String, Pair<Object, Integer>> _types;
	final private AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Stays null until getMacroDynamicPower first completes.
	 */
	final private AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	public MM_2RW_A52(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f, final Words w,
			final Bits b, final BankCount n, final WordsArray ws, final Bits bP, final Bits p,
			final Words wP, final NumBanks numBanks, final Double gateCount, final MacroArray<MacroLike> type1,
			final int type1_n, final MacroLike type2, final int type2_n, final MacroLike type3, final int type3_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.p = p;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		// _types is keyed by fixed slot names, so equal maps mean the same sub-macro and count in
		// each slot.
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Pair<Object,Integer>(type1,type1_n));
		this._types.put("type2", new Pair<Object,Integer>(type2,type2_n));
		this._types.put("type3", new Pair<Object,Integer>(type3,type3_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return this._types;
	}

	/**
	 * The cache is checked and set without a lock, so simultaneous first calls may both compute,
	 * and the last stored table is kept.
	 */
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = this._dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = this.getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// In this class the RS and WS terms come from type2 and the RC and WC terms from
			// type3, unlike the A51 mapping. Both write terms are already doubled.
			final DynamicPowerBreakup RS = AlgoUtils.dpb(this.type2, "1R", _c);
			final DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(this.type2, "1W", _c), _c);
			final DynamicPowerBreakup RC = AlgoUtils.dpb(this.type3, "1R", _c);
			final DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(this.type3, "1W", _c), _c);
			final DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);
			final DynamicPowerBreakup R2B = AlgoUtils.dpb(this.type1, "2R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.dpb(this.type1, "1W", _c);
			// 1R charges only a read part: RS + RB + RC. The write side is set to null on the next
			// line so the derivation step takes the read part as the total.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.<DynamicPowerBreakup> add(
					AlgoUtils.add(RS, RB, _c), RC, _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			// A 1W access pays RS and RC plus the larger of the type1 write and the doubled type3
			// write.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.add(RS, RC, _c),
					AlgoUtils.max(WB, WC), _c));
			// For 1R1W, with RS = 1, RC = 2 and RB = 3, the read part is 6. With WB = 4, WC = 2
			// and WS = 2, the write part is 1 + 2 + 4 + 2 + 2 = 11, so the derived total is 17.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"),
					AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RC, _c), WB, _c), WC, _c), WS, _c));
			// 2R takes the larger of two single type1 reads and one type1 dual read, then adds two
			// RS and two RC. With RB = 3 and R2B = 5, the type1 share is max(6, 5) = 6.
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.max(
					AlgoUtils.mult(2, RB, _c),
					R2B), AlgoUtils.mult(2, RS, _c), _c),
					AlgoUtils.mult(2, RC, _c), _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
			// 2W has only a write part: 2·RS + WS + RC + WC + 2·WB.
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"),
					AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), RC, _c),
							WC, _c),
							AlgoUtils.mult(2, WB, _c), _c));
			// Derive missing totals from the read and write parts
			for (final PortCapability pc : mdyn.portCapSet()) {
				// Every capability whose total is unset gets one here: the read part alone, the
				// write part alone, or read.add(write) when both are present.
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, _c)));
				}
			}
			this._dpRef.set(mdyn);
		}
		return mdyn;
	}

	/**
	 * All three sub-macros count as parallel, so only the slowest latency is reported.
	 */
	@Override
	public Latency getNonFloppedLatency() {
		return AlgoUtils.max(this.type1.getLatency(), this.type2.getLatency(), this.type3.getLatency());
	}

	/**
	 * Printing the reference fields shows whether the hash and power table have been computed yet.
	 */
	@Override
	public String toString() {
		return "MM_2RW_A52(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", "
				+ "type2=" + this.type2 + ", type2_n=" + this.type2_n + ", "
				+ "type3=" + this.type3 + ", type3_n=" + this.type3_n + ", "
				+ "n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p
				+ ", wP=" + this.wP + ", numBanks=" + this.getNumBanks()
				+ ", gateCount=" + this.getGateCount() 
				+ ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {
		return this.numBanks;
	}

	@Override
	public Double getGateCount() {
		return this.gateCount;
	}
}
