/*
 * Models a 2R1W3M2D macro from two sub-macro arrays, type1 and type2, each with a count, stored in
 * that order in _types. Equality and the cached hash depend only on _types. On first call
 * getMacroDynamicPower builds three base breakups from the two arrays, RB, DQ and WB, sums
 * multiples of them into a total for each listed port capability, and caches the table in _dpRef,
 * which the cleanup list exposes for reset. Latency is the largest type1 latency; bank and gate
 * counts are returned as passed in.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

@lombok.ToString
public class MM_2R1W3M2D_M53 extends MM_2R1W3M2D_ABSTRACT implements MacroLike {
	@Override
	public String getAlgo() {
		return "2R1W3M2D_M53";
	}

	// Indirection fields and methods
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	private final MacroArray<MacroLike> type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");

	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits bPP;

	private final NumBanks numBanks;
	private final Double gateCount;

	// Helper for updates etc.
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;

	// To allow resetting on invalidation
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * Null until the first power query; a reset that clears it makes the next query rebuild all
	 * capability totals.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public String getActualAlgo() {
		return "2R1W3M2D_M53";
	}

	// To allow resetting on invalidation
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// Computed once from _types; a hash of 0 is cached too, since only null means not yet
		// computed.
		if (hashCode == null) {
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
		MM_2R1W3M2D_M53 other = (MM_2R1W3M2D_M53) obj;
		// Only the type1 and type2 arrays and counts decide equality; frequency, banks, gate count
		// and the bit and word fields are ignored.
		return _types.equals(other._types);
	}

	public MM_2R1W3M2D_M53(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws,
			Bits bP, Bits bPP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n,
			MacroArray<MacroLike> type2, int type2_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.bPP = bPP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		// Insertion order fixes the map's iteration order, type1 then type2, for anyone walking
		// types().
		this._types = newLinkedHashMap();
		_types.put("type1", new Pair<>(type1, type1_n));
		_types.put("type2", new Pair<>(type2, type2_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return this._types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
			// RB and DQ each come from one array: type1 under "1R" and type2 under "1W".
			DynamicPowerBreakup RB = dpb(type1, "1R", _c);
			DynamicPowerBreakup DQ = dpb(type2, "1W", _c);
			// WB combines type1's "1W" breakup with type2's "1R" breakup, so each M operation is
			// charged one write on type1 plus one read on type2.
			DynamicPowerBreakup WB = add(dpb(type1, "1W", _c), dpb(type2, "1R", _c), _c);
			// M counts of 1, 2 and 3 scale WB; for example 3M is WB times 3.
			mdyn = mdyn.addForTotal(portCap("1M"), WB);
			mdyn = mdyn.addForTotal(portCap("2M"), mult(2, WB, _c));
			mdyn = mdyn.addForTotal(portCap("3M"), mult(3, WB, _c));
			mdyn = mdyn.addForTotal(portCap("1D"), DQ);
			// Mixed capabilities add the scaled parts: 2M1D is DQ plus two WB, and 3M2D is two DQ
			// plus three WB.
			mdyn = mdyn.addForTotal(portCap("1M1D"), add(DQ, WB, _c));
			mdyn = mdyn.addForTotal(portCap("2M1D"), add(DQ, mult(2, WB, _c), _c));
			mdyn = mdyn.addForTotal(portCap("3M1D"), add(DQ, mult(3, WB, _c), _c));
			mdyn = mdyn.addForTotal(portCap("2D"), mult(2, DQ, _c));
			mdyn = mdyn.addForTotal(portCap("1M2D"), add(mult(2, DQ, _c), WB, _c));
			mdyn = mdyn.addForTotal(portCap("2M2D"), add(mult(2, DQ, _c), mult(2, WB, _c), _c));
			mdyn = mdyn.addForTotal(portCap("3M2D"), add(mult(2, DQ, _c), mult(3, WB, _c), _c));
			// Capabilities with a read port add RB once to the same M and D combinations, up to
			// 1R3M2D, which is RB plus two DQ plus three WB; 2R alone is RB doubled and appears
			// with no M or D.
			mdyn = mdyn.addForTotal(portCap("1R"), RB);
			mdyn = mdyn.addForTotal(portCap("1R1M"), add(RB, WB, _c));
			mdyn = mdyn.addForTotal(portCap("1R2M"), add(RB, mult(2, WB, _c), _c));
			mdyn = mdyn.addForTotal(portCap("1R3M"), add(RB, mult(3, WB, _c), _c));
			mdyn = mdyn.addForTotal(portCap("2R"), mult(2, RB, _c));
			mdyn = mdyn.addForTotal(portCap("1R1D"), add(RB, DQ, _c));
			mdyn = mdyn.addForTotal(portCap("1R1M1D"), add(add(RB, DQ, _c), WB, _c));
			mdyn = mdyn.addForTotal(portCap("1R2M1D"), add(add(RB, DQ, _c), mult(2, WB, _c), _c));
			mdyn = mdyn.addForTotal(portCap("1R3M1D"), add(add(RB, DQ, _c), mult(3, WB, _c), _c));
			mdyn = mdyn.addForTotal(portCap("1R2D"), add(RB, mult(2, DQ, _c), _c));
			mdyn = mdyn.addForTotal(portCap("1R1M2D"), add(add(RB, mult(2, DQ, _c), _c), WB, _c));
			mdyn = mdyn.addForTotal(portCap("1R2M2D"), add(add(RB, mult(2, DQ, _c), _c), mult(2, WB, _c), _c));
			mdyn = mdyn.addForTotal(portCap("1R3M2D"), add(add(RB, mult(2, DQ, _c), _c), mult(3, WB, _c), _c));
			// Capabilities present with read or write parts but no total get one from whichever
			// part exists, or the sum when both do.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			// Caching here means later calls skip the whole build until the reference is cleared.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// Only type1 latencies enter the maximum; type2 does not affect the result.
		return max(type1.getLatency());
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
