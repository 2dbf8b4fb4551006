/*
 * Estimates dynamic power and latency for a two-read, one-write memory macro built from an array
 * of type1 macros and a single type2 macro, each with an instance count and both tagged BASE. The
 * two components and their counts form an ordered map that alone defines equality, the cached hash
 * code and types(). Power for the second read and for the write scales with the bank count n,
 * charging n-1 extra type1 reads, and is cached in _dpRef until released through
 * allRefsToCleanupBeforeReporting. Latency is the slower of the two components.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;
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

public class MM_2R1W_A74 extends MM_2R1W_ABSTRACT implements MacroLike {
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE");


	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;
	
	private final NumBanks numBanks;
	private final Double gateCount;

	private final LinkedHashMap<String, Pair<Object, Integer>> _types;

	@Override
	public String getAlgo() {
		return "2R1W_A74";
	}

	@Override
	public String getActualAlgo() {
		return "2R1W_A74";
	}

	/**
	 * Lazily computed and then returned as stored; separate get and set calls mean concurrent
	 * first calls may each compute a value.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	@SuppressWarnings("rawtypes")
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds _dpRef to the parent's references so the cached power is reachable through this
		// list.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			// Hash comes from _types only, matching equals, so n, ws, bP, wP and the gate count do
			// not affect it.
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
		MM_2R1W_A74 other = (MM_2R1W_A74) obj;
		return _types.equals(other._types);
	}

	public MM_2R1W_A74(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, 
			Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n) {
		super(_ar, _ax, f, w, b);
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
		// end of assigning members

		_types = Utils.<String, Pair<Object, Integer>>newLinkedHashMap();
		_types.put("type1", new Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Pair<Object, Integer>(type2, type2_n));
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
			// RB, WB, RC and WC are the single read and write costs of type1 and type2.
			final DynamicPowerBreakup RB = dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB = dpb(type1, "1W", _c);
			final DynamicPowerBreakup RC = dpb(type2, "1R", _c);
			final DynamicPowerBreakup WC = dpb(type2, "1W", _c);
			final DynamicPowerBreakup R1 = RB;
			// Both the second read and the write charge n-1 extra type1 reads, plus one type2
			// access. Example as plain numbers with n=4, RB=3, RC=2, WB=4, WC=5: R2=3+9+2=14,
			// W=4+9+5=18; with n=1 the n-1 term drops out.
			final DynamicPowerBreakup R2 = add(add(R1,mult(sub(n, 1),RB,_c),_c), RC, _c);
			final DynamicPowerBreakup W = add(add(WB,mult(sub(n, 1),RB,_c),_c), WC, _c);
			
			mdyn = mdyn.addForTotal(portCap("1R"	), R1);
			// Two plain reads cost twice R1 (6 in the example), while 2R1W uses R2+W (32 in the
			// example) and 1R1W uses R1+W (21).
			mdyn = mdyn.addForTotal(portCap("2R"	), add(R1, R1, _c));
			mdyn = mdyn.addForTotal(portCap("1W"	), W);
			mdyn = mdyn.addForTotal(portCap("1R1W"), add(R1,W, _c));
			mdyn = mdyn.addForTotal(portCap("2R1W"), add(R2,W, _c));
			
			// Any port capability still lacking a total gets its read part, its write part, or
			// their sum; with neither present the total is set to null.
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
		// Latency is the larger of the two component latencies, with nothing added.
		return max(type1.getLatency(),type2.getLatency());
	}

	@Override
	public String toString() {
		return "MM_2R1W_A74(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", n=" + n
				+ ", ws=" + ws + ", bP=" + bP + ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount()
				+ ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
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
