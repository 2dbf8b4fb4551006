/*
 * Models a macro built from an array of type1 sub-macros and one type2 macro, and derives its
 * per-port dynamic power from theirs, including single and double writes. The constructor records
 * type1 and type2 with their counts in _types, which is the only input to equals and to the lazily
 * cached hashCode. On first use, getMacroDynamicPower builds the power map from a single-read cost
 * R1, a heavier read cost R2 and a write cost W, then caches it in _dpRef.
 * allRefsToCleanupBeforeReporting exposes that cache for reset. Latency is the larger of the two
 * parts' latencies.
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

public class MM_4Ror2R1Wor2W_A1000 extends  MM_4Ror2R1Wor2W_ABSTRACT implements MacroLike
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
	 * Empty until hashCode first runs; after that it holds the hash of _types as it was at that
	 * moment.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	
	@Override public String getAlgo() { return "4Ror2R1Wor2W_A1000"; }
	@Override public String getActualAlgo() {return "4Ror2R1Wor2W_A1000"; }

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds the power cache to the superclass's list, so clearing these references makes
		// getMacroDynamicPower rebuild its map.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if(hashCode == null){
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	/**
	 * Requires an exact class match, then compares _types; n, ws, bP, wP, numBanks and gateCount
	 * are left out, matching hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		MM_4Ror2R1Wor2W_A1000 other = (MM_4Ror2R1Wor2W_A1000) obj;
		return _types.equals(other._types);
	}

	public MM_4Ror2R1Wor2W_A1000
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

		// The LinkedHashMap keeps type1 before type2 for whoever iterates types().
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

			// Registers NOOP with a breakup built only from _c, with no sub-macro term.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

			// Only single-port breakups are fetched here: one read and one write of type1, and the
			// same of type2.
			final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			final DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			final DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c);

			final DynamicPowerBreakup R1 = RB;
			// R2 is the heavier read: one type1 read, sub(n,1) more type1 reads and one type2
			// read; with sub(n,1) = 3, R2 = 4·RB + RC.
			final DynamicPowerBreakup R2 = AlgoUtils.add(AlgoUtils.add(R1, AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c), RC, _c);

			// A write costs one type1 write, sub(n,1) type1 reads and one type2 write: W = WB +
			// sub(n,1)·RB + WC.
			final DynamicPowerBreakup W = AlgoUtils.add(AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c), WC, _c);

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), R1);
			// Multi-port totals are sums of the single costs: 2R = 2·R1, 3R = R1 + R2, 4R = 2·R2
			// and 2W = 2·W. For example, with sub(n,1) = 3, 4R = 8·RB + 2·RC.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(R1, R1, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("3R"), AlgoUtils.add(R1, R2, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("4R"), AlgoUtils.add(R2, R2, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), W);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.add(W, W, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(R1, W, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(R2, W, _c));

			// Back-fills any capability that has no total from its read and write parts, using
			// whichever one exists or their sum; if both are null the total stays null.
			for(PortCapability pc: mdyn.portCapSet()) {
				if(mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null? w: w == null? r: r.add(w, _c));
				}
			}

			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override public Latency getNonFloppedLatency(){
		return AlgoUtils.max(this.type1.getLatency(), this.type2.getLatency());
	}

	/**
	 * An AtomicReference prints its current value, so the output changes once the hash and the
	 * power cache are filled.
	 */
	@Override public String toString() {
		return
				"MM_4Ror2R1Wor2W_A1000(" +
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
