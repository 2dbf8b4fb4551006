/*
 * Models a macro built from an array of type1 sub-macros plus one type2 macro, and derives its
 * per-port dynamic power from theirs. The constructor stores the parts and records type1 and type2
 * with their counts in _types, which alone drives equals and hashCode. getMacroDynamicPower builds
 * a MacroDynamicPower once from the sub-macros' breakups and the bank count n, then caches it in
 * _dpRef. allRefsToCleanupBeforeReporting hands that cache reference out so it can be reset.
 * Latency is the larger of the two parts' latencies.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

public class MM_4Ror2R1W_XR extends  MM_4Ror2R1W_ABSTRACT implements MacroLike
{
	private final MacroArray<MacroLike> type1;private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	
	private final MacroLike type2; private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE");

	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;  private final Words wP;
	private final NumBanks numBanks; private final Double gateCount;

	private final LinkedHashMap<String, Pair<Object, Integer>> _types;

	/**
	 * Lazy cache for hashCode; it stays null until the first call and then holds the hash of
	 * _types as it was at that moment.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	
	@Override public String getAlgo() { return "4Ror2R1W_XR"; }
	/**
	 * Returns the same name as getAlgo, because this class does its own computation rather than
	 * delegating to another macro.
	 */
	@Override public String getActualAlgo() {return "4Ror2R1W_XR"; }

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Appends the power cache to the superclass's list, so whoever clears these references
		// also forces getMacroDynamicPower to recompute.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	/**
	 * If two threads race here, both compute the same value from _types and either write wins, so
	 * no lock is needed.
	 */
	@Override public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if(hashCode == null){
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	/**
	 * Only an object of the exact same class can be equal, and only _types (the two sub-macros and
	 * their counts) is compared; n, ws, bP, wP, numBanks and gateCount take no part, matching
	 * hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		MM_4Ror2R1W_XR other = (MM_4Ror2R1W_XR) obj;
		return _types.equals(other._types);
	}

	public MM_4Ror2R1W_XR
	(
			AlgoRunner _ar, AlgoContext _ax,
			Frequency f, Words w, Bits b,
			BankCount n,
			WordsArray ws, Bits bP, Words wP,
			NumBanks numBanks,Double gateCount,
			MacroArray<MacroLike> type1, int type1_n,
			MacroLike type2, int type2_n
	)
	{
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;

		this.n = n;
		this.ws = ws; this.bP = bP; this.wP = wP;
		this.numBanks = numBanks; this.gateCount = gateCount;

		// The LinkedHashMap keeps type1 before type2, so types() reports them in that order.
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Pair<Object, Integer>(type1, type1_n));
		this._types.put("type2", new Pair<Object, Integer>(type2, type2_n));
	}

	@Override public LinkedHashMap<String, Pair<Object, Integer>> types() { return this._types; }

	@Override public MacroDynamicPower getMacroDynamicPower()
	{
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn == null) {
			/* Per-port dynamic power, computed once and cached in _dpRef */
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = getCellCountBreakup();

			// NOOP gets a breakup built from _c alone, with no sub-macro term.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

			// RB and RB2 are type1's one-read and two-read breakups, and RC and RC2 are type2's;
			// AlgoUtils.dpb fetches each one by its port label.
			final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup RB2 = AlgoUtils.dpb(type1, "2R", _c);
			final DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			final DynamicPowerBreakup RC2 = AlgoUtils.dpb(type2, "2R", _c);
			// RA and RA2 charge the extra reads: the type1 cost scaled by sub(n,1), plus one type2
			// access; with sub(n,1) = 3, RA = 3·RB + RC.
			final DynamicPowerBreakup RA = AlgoUtils.add(AlgoUtils.mult(ArithUtils.sub(n,1), RB, _c), RC, _c);
			final DynamicPowerBreakup RA2 = AlgoUtils.add(AlgoUtils.mult(ArithUtils.sub(n,1), RB2, _c), RC2, _c);

			final DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			final DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c);
			// A write costs one type1 write, sub(n,1) type1 single reads and one type2 write: W =
			// WB + sub(n,1)·RB + WC.
			final DynamicPowerBreakup W = AlgoUtils.add(
					AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(n,1), RB, _c), _c),
					WC,
					_c
			);

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), RB2);
			// 3R and 4R pair a two-read access (RB2) with RA or RA2; with sub(n,1) = 3, 3R = RB2 +
			// 3·RB + RC. No 2W entry is registered in this class.
			mdyn = mdyn.addForTotal(PortCapability.portCap("3R"), AlgoUtils.add(RB2, RA, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("4R"), AlgoUtils.add(RB2, RA2, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), W);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, W, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(AlgoUtils.add(RB, W, _c), RA, _c));

			// Fills in any capability that lacks a total from its read and write parts. If only
			// one side exists it is used as is, if both exist they are summed, and if both are
			// null the total stays null.
			for(PortCapability pc: mdyn.portCapSet()) {
				if(mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null? w: w == null? r: r.add(w, _c));
				}
			}

			// The map is cached only after the back-fill loop, so later callers get the completed
			// map.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override public Latency getNonFloppedLatency(){
		return AlgoUtils.max(this.type1.getLatency(), this.type2.getLatency());
	}

	/**
	 * An AtomicReference prints its current value, so this string differs before and after the
	 * hash and the power map are first computed.
	 */
	@Override public String toString() {
		return
				"MM_4Ror2R1W_XR(" +
						"type1=" + type1 +
						", type1_n=" + type1_n +
						", type2=" + type2 +
						", type2_n=" + type2_n +
						", n=" + n +
						", ws=" + ws +
						", bP=" + bP +
						", wP=" + wP +
						", numBanks=" + getNumBanks() +
						", gateCount=" + getGateCount() +
						", _types=" + _types +
						", _hashCodeRef=" + _hashCodeRef +
						", _dpRef=" + _dpRef +
						")";
	}

	@Override public NumBanks getNumBanks() { return this.numBanks; }
	@Override public Double getGateCount() {return this.gateCount; }
}
