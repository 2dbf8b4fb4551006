/*
 * Models a memory macro built from a type1 macro array and a single type2 macro, and reports
 * dynamic power, latency, bank count and gate count. Equality and the hash rest only on _types,
 * which holds both parts with their counts. getMacroDynamicPower fills only totals: for each
 * capability it takes the larger of the type1 and type2 breakups for a read and for a write, and
 * multiplies the write by the number of write ports. It adds the read for "1R" capabilities and
 * caches the result in _dpRef. Latency is the worse of the two parts plus 2.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

public class MM_1R6W_A112 extends MM_1R6W_ABSTRACT implements MacroLike {
	/**
	 * type1 and type1_n form the "type1" entry of _types and carry the role "BASE".
	 */
	private final MacroArray<MacroLike> type1; private final int type1_n; public static final Roles type1_roles = new Roles("BASE");
	/**
	 * type2 is a single macro rather than an array; it forms the "type2" entry of _types.
	 */
	private final MacroLike type2; private final int type2_n; public static final Roles type2_roles = new Roles("UNDEFINED");
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Holds "type1" then "type2"; map equality and hashing ignore that order, so only the pairs
	 * themselves matter.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	/**
	 * Null until the first hashCode call, then reused on every later call.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	@Override public String getAlgo() { return "1R6W_A112"; }
	@Override public String getActualAlgo() { return "1R6W_A112"; }

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds _dpRef to the parent's list so that clearing before reporting forces the power
		// table to be rebuilt on the next call.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		// Requires the exact same class; only the two _types pairs are compared, not n, ws, bP,
		// wP, numBanks or gateCount.
		if (getClass() != obj.getClass()) { return false; }
		MM_1R6W_A112 other = (MM_1R6W_A112) obj;
		return _types.equals(other._types);
	}

	public MM_1R6W_A112(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, 
			BankCount n,
			WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount,
			MacroArray<MacroLike> type1, int type1_n
, MacroLike type2, int type2_n) {
		// The parent receives only the frequency, words and bits; every other argument is kept in
		// this class.
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n)); _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Each part is priced for one read and one write against the same cell count _c, so
			// the maxima below compare like with like.
			DynamicPowerBreakup
					RB = AlgoUtils.dpb(type1, "1R", _c),
					WB = AlgoUtils.dpb(type1, "1W", _c),
					RC = AlgoUtils.dpb(type2, "1R", _c),
					WC = AlgoUtils.dpb(type2, "1W", _c);
			AlgoUtils.max(WB, WC);
			
			// Every capability gets a total directly, with no read or write split; e.g. "1R4W" =
			// max(RB, RC) + 4×max(WB, WC), and "1R1W" uses a factor of 1.
			mdyn = mdyn
					.addForTotal(PortCapability.portCap("1R"), AlgoUtils.max(RB, RC))
					.addForTotal(PortCapability.portCap("1W"), AlgoUtils.max(WB, WC))
					.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, AlgoUtils.max(WB, WC), _c))
					.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3, AlgoUtils.max(WB, WC), _c))
					.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4, AlgoUtils.max(WB, WC), _c))
					.addForTotal(PortCapability.portCap("5W"), AlgoUtils.mult(5, AlgoUtils.max(WB, WC), _c))
					.addForTotal(PortCapability.portCap("6W"), AlgoUtils.mult(6, AlgoUtils.max(WB, WC), _c))
					.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(1, AlgoUtils.max(WB, WC), _c), _c))
					.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(2, AlgoUtils.max(WB, WC), _c), _c))
					.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(3, AlgoUtils.max(WB, WC), _c), _c))
					.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(4, AlgoUtils.max(WB, WC), _c), _c))
					.addForTotal(PortCapability.portCap("1R5W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(5, AlgoUtils.max(WB, WC), _c), _c))
					.addForTotal(PortCapability.portCap("1R6W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(6, AlgoUtils.max(WB, WC), _c), _c))
					;
			
			// A capability that already has a total is skipped; any other capability gets its read
			// part, its write part or their sum.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup
						r = mdyn.getForRead(pc),
						w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc,
							(r == null) ? w : (
								(w == null) ? r : r.add(w, _c)
								)
							);
				}
			}
			// Stored only once every total is present, so later calls return the complete table.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// The worse of the two parts plus 2; e.g. a worst type1 latency of 3 and a worst type2
		// latency of 5 give 7.
		return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()),2);
	}

	@Override public String toString() {
		// Prints both parts and their counts, the getter values, and the two cache references.
		return "MM_1R6W_A112(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {
		return numBanks;
	}

	@Override
	public Double getGateCount() {
		// Returned exactly as the constructor received it, which may be null.
		return gateCount;
	}
}
