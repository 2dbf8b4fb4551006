/*
 * Models a one-read, six-write memory macro built from an array of type1 sub-macros and a single
 * type2 sub-macro, each paired with a count. The constructor records both pairs in an ordered type
 * map, and that map alone drives equality, the hash and the composition reported by types().
 * Dynamic power is derived on first request from each sub-macro's single-port read and write
 * costs, combined for every port capability up to 1R6W. The result is cached in a reference that
 * allRefsToCleanupBeforeReporting hands out together with the inherited ones. Latency is the
 * slower sub-macro plus two.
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

import lombok.ToString;

@ToString(callSuper = false)
public class MM_1R6W_A113 extends MM_1R6W_ABSTRACT implements MacroLike {

	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");

	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;

	private final Words wP;
	private final NumBanks numBanks;
	/**
	 * Boxed, so it can be null; getGateCount returns it unchanged.
	 */
	private final Double gateCount;

	/**
	 * Maps "type1" and "type2" to (sub-macro, count) pairs in insertion order; this is the only
	 * state compared by equals and hashed by hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	/**
	 * Holds _types.hashCode() once first computed, so later calls skip rehashing the map.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * Empty until getMacroDynamicPower first runs; after that it holds the computed result, which
	 * later calls return directly.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	public String getAlgo() {
		return "1R6W_A113";
	}

	/**
	 * Same as getAlgo because this class computes its own figures; the wrapper classes instead
	 * return the wrapped macro's getAlgo here.
	 */
	public String getActualAlgo() {
		return "1R6W_A113";
	}

	/**
	 * Adds the power cache to the inherited list so it is included with the references reported
	 * for cleanup.
	 */
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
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
		if(this == obj) return true;
		if(obj == null) return false;
		// Exact class match, so a subclass instance is never equal to this one even with identical
		// types.
		if(getClass() != obj.getClass()) return false;
		MM_1R6W_A113 other = (MM_1R6W_A113)obj;
		// Frequency, words, bits, bank count, gate count and the other fields are not compared;
		// two instances with the same sub-macros and counts are equal even if their gateCount
		// differs.
		return _types.equals(other._types);
	}

	public MM_1R6W_A113(AlgoRunner ar, AlgoContext ax,
			Frequency frequency, Words words, Bits bits,
			BankCount n, WordsArray ws, Bits bP, Words wP,
			NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n) {
		super(ar, ax, frequency, words, bits);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
		// Every breakup below is built against this cell count breakup.
		CellCountBreakup _c = getCellCountBreakup();
		// NOOP gets a breakup built only from the cell count breakup, with no sub-macro read or
		// write cost.
		mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

		// Each dpb call looks up one sub-macro's cost for a single port kind; the four results are
		// the building blocks for every entry below.
		DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c); // type1 read
		DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c); // type1 write
		DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);// type2 read
		DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c); // type2 write

		AlgoUtils.max(WB, WC);
		// A read is charged the larger of the type1 and type2 read costs.
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.max(RB, RC));
		mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.max(WB, WC));
		// k writes scale the larger single write cost linearly: 2W is twice it, and so on up to
		// 6W.
		mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, AlgoUtils.max(WB, WC), _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3, AlgoUtils.max(WB, WC), _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4, AlgoUtils.max(WB, WC), _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("5W"), AlgoUtils.mult(5, AlgoUtils.max(WB, WC), _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("6W"), AlgoUtils.mult(6, AlgoUtils.max(WB, WC), _c));
		// Mixed ports add the read cost to k times the write cost; with read cost R and write cost
		// W, 1R3W comes to R + 3W.
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
				AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(1, AlgoUtils.max(WB, WC), _c), _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"),
				AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(2, AlgoUtils.max(WB, WC), _c), _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"),
				AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(3, AlgoUtils.max(WB, WC), _c), _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"),
				AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(4, AlgoUtils.max(WB, WC), _c), _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R5W"),
				AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(5, AlgoUtils.max(WB, WC), _c), _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R6W"),
				AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(6, AlgoUtils.max(WB, WC), _c), _c));

		// fill the rest
		for (PortCapability pc : mdyn.portCapSet()) {
			// Only capabilities without a total are filled; here the total is read plus write, or
			// whichever side alone is non-null.
			if (mdyn.getForTotal(pc) == null) {
				DynamicPowerBreakup r = mdyn.getForRead(pc);
				DynamicPowerBreakup w = mdyn.getForWrite(pc);
				mdyn = mdyn.addForTotal(pc, ((r == null) ? w : ((w == null) ? r : r.add(w, _c))));
			}
		}

		// Caches the finished table so later calls return it without recomputing.
		_dpRef.set(mdyn);
	}
		return mdyn;
}

	public Latency getNonFloppedLatency() {
		// The slower sub-macro's latency plus two; with type1 at 3 and type2 at 4 the result is 6.
		return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()), 2);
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
