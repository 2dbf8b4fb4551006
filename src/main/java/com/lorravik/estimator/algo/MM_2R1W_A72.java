/*
 * Estimates dynamic power and latency for a memory macro with port capabilities up to two reads
 * plus one write, built from an array of type1 macros and single type2 and type3 macros, each with
 * an instance count. The constructor records the three components and their counts in an ordered
 * map, and only that map drives equality, the cached hash code and types(). getMacroDynamicPower
 * combines the components' read and write power into a total for each port capability and caches
 * the result in _dpRef, which allRefsToCleanupBeforeReporting hands to callers.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

public class MM_2R1W_A72 extends MM_2R1W_ABSTRACT implements MacroLike {
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	/**
	 * Only the type1 slot is tagged BASE; the type2 and type3 slots carry UNDEFINED.
	 */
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
	
	private final NumBanks numBanks;
	private final Double gateCount;

	/**
	 * Maps each slot name to its component and count; insertion order is type1, type2, type3, so
	 * iterating types() follows that order.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;

	@Override
	public String getAlgo() {
		return "2R1W_A72";
	}

	@Override
	public String getActualAlgo() {
		return "2R1W_A72";
	}

	/**
	 * Lazily filled caches: each value is computed on first use and then returned as stored. The
	 * get and the set are separate steps, so two threads may both compute it, and the later set
	 * replaces the earlier one.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	@SuppressWarnings("rawtypes")
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			// Depends only on _types, matching equals, so instances with the same components and
			// counts hash alike even if their bank counts, word arrays or gate counts differ.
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
		if (getClass() != obj.getClass())
			return false;
		MM_2R1W_A72 other = (MM_2R1W_A72) obj;
		return _types.equals(other._types);
	}

	public MM_2R1W_A72(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Bits p,
			Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n,
			MacroLike type3, int type3_n) {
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
		// end of assigning members

		_types = Utils.<String, Pair<Object, Integer>>newLinkedHashMap();
		_types.put("type1", new Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Pair<Object, Integer>(type2, type2_n));
		_types.put("type3", new Pair<Object, Integer>(type3, type3_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

			// Type3 and type2 writes are weighted three times, while type1 adds one read and one
			// write; these six terms feed every port total below.
			final DynamicPowerBreakup RS = dpb(type3, "1R", _c);
			final DynamicPowerBreakup WS = mult(3, dpb(type3, "1W", _c), _c);
			final DynamicPowerBreakup RB = dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB = dpb(type1, "1W", _c);
			final DynamicPowerBreakup RC = dpb(type2, "1R", _c);
			final DynamicPowerBreakup WC = mult(3, dpb(type2, "1W", _c), _c);
			
			// Example, treating each breakup as one number: RS=1, RC=2, RB=3 give 1R=6 and 2R=12;
			// a type3 write of 1 (WS=3), a type2 write of 2 (WC=6) and WB=4 give 1W=16, 1R1W=22,
			// 2R1W=28.
			final DynamicPowerBreakup g1R_G = add( add(RS,RC,_c), RB, _c);
			final DynamicPowerBreakup g2R_G = mult( 2, g1R_G, _c);
			final DynamicPowerBreakup g1W_G = add( add(add(add(RS,WS,_c),RC,_c),WC,_c),WB,_c);
			final DynamicPowerBreakup g1R1W_G = add(g1R_G, g1W_G, _c);
			final DynamicPowerBreakup g2R1W_G = add(g2R_G, g1W_G, _c);
			mdyn = mdyn.addForTotal(portCap("1R"	), g1R_G);
			mdyn = mdyn.addForTotal(portCap("1W"	), g1W_G);
			mdyn = mdyn.addForTotal(portCap("2R"	), g2R_G);
			mdyn = mdyn.addForTotal(portCap("1R1W"), g1R1W_G);
			mdyn = mdyn.addForTotal(portCap("2R1W"), g2R1W_G);

			// Gives any port capability without a total its read part, its write part, or their
			// sum when both exist; if both are null the total is set to null.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null) ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			_dpRef.set(mdyn);
		}

		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// Takes the largest of the three component latencies rather than adding them.
		return max(type1.getLatency(), type2.getLatency(), type3.getLatency());
	}

	@Override
	public String toString() {
		return "MM_2R1W_A72(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3
				+ ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p + ", wP=" + wP + ", numBanks="
				+ getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef="
				+ _dpRef + ")";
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
