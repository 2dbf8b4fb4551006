/*
 * Costs a macro made of an array of type1 sub-macros plus one type2 sub-macro, keeping read and
 * write dynamic power apart for each port capability. The constructor captures the parts and
 * registers them in _types, the only thing equals and hashCode compare. getMacroDynamicPower
 * combines the sub-macros' 1R, 2R and 1W breakups into read parts for 1R to 4R and a write part
 * for 1W. It then derives a total for each capability and holds the result in _dpRef until that
 * reference is cleared. Latency is the larger of the two sub-macro latencies, and the bank and
 * gate counts are passed back unchanged.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

@lombok.ToString
@lombok.EqualsAndHashCode(callSuper = false)
public class MM_4Ror1W_A94 extends MM_4Ror1W_ABSTRACT implements MacroLike {
	// Type 1
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	// Type 2
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE");

	private final BankCount n;

	private final WordsArray ws;

	private final Bits bP ;
	private final Words wP;

    private final NumBanks numBanks;
    private final Double gateCount;

	/**
	 * Maps each role key to a (sub-macro, count) pair. Since equality uses only this map,
	 * instances that differ in n, ws, bP, wP, numBanks or gateCount count as equal.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types ;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * Holds the built power. When it is null, getMacroDynamicPower builds the power afresh.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public String getAlgo() {
		return "4Ror1W_A94";
	}
	@Override
	public String getActualAlgo() {
		return "4Ror1W_A94";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Puts _dpRef on a copy of the superclass's cleanup list, so clearing it forces the power
		// to be recomputed.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// First call hashes _types and remembers the value, so the hash reflects the map as it was
		// then.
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
		// Only an instance of exactly this class can be equal, whatever its _types holds.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MM_4Ror1W_A94 other = (MM_4Ror1W_A94) obj;
		return _types.equals(other._types);
	}

	public MM_4Ror1W_A94(AlgoRunner _ar, AlgoContext _ax,
	        Frequency f, Words w, Bits b,
	        BankCount n, WordsArray ws, Bits bP, Words wP,
	        NumBanks numBanks, Double gateCount,
	        MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n) {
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

		// Keeps type1 ahead of type2 in iteration order. Equality needs both sub-macros and both
		// counts to match.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
        _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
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

			//// Algo Specific
			DynamicPowerBreakup RB  = AlgoUtils.dpb(type1, "1R", _c);
	        DynamicPowerBreakup R2B = AlgoUtils.dpb(type1, "2R", _c);
			DynamicPowerBreakup WB  = AlgoUtils.dpb(type1, "1W", _c);
	        // RA = mult(sub(n, 1), type1 1R) + type2 1R. R2A follows the same form using the 2R
	        // breakups.
	        DynamicPowerBreakup RA  = AlgoUtils.add(AlgoUtils.mult(ArithUtils.sub(n, 1), AlgoUtils.dpb(type1, "1R", _c), _c), AlgoUtils.dpb(type2, "1R", _c), _c);
	        DynamicPowerBreakup R2A = AlgoUtils.add(AlgoUtils.mult(ArithUtils.sub(n, 1), AlgoUtils.dpb(type1, "2R", _c), _c), AlgoUtils.dpb(type2, "2R", _c), _c);
			DynamicPowerBreakup WC  = AlgoUtils.dpb(type2, "1W", _c);

			DynamicPowerBreakup R_1R = RB;
	        // The nulls leave each read capability without a write part and 1W without a read
	        // part.
	        DynamicPowerBreakup W_1R = null;
	        DynamicPowerBreakup R_2R = R2B;
	        DynamicPowerBreakup W_2R = null;
	        // 3R pairs one type1 dual read with the single-read RA. 4R pairs it with R2A,
	        // expanding to R2B + mult(sub(n, 1), type1 2R) + type2 2R.
	        DynamicPowerBreakup R_3R = AlgoUtils.add(R2B, RA, _c);
            DynamicPowerBreakup W_3R = null;
            DynamicPowerBreakup R_4R = AlgoUtils.add(R2B, R2A, _c);
            DynamicPowerBreakup W_4R = null;
            DynamicPowerBreakup R_1W = null;
            // The write cost is WB + mult(sub(n, 1), RB) + WC.
            DynamicPowerBreakup W_1W = AlgoUtils.add(AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c), WC, _c);

	        // Each capability gets its read part and its write part in turn; the totals come
	        // afterwards.
	        mdyn = mdyn.addForRead (PortCapability.portCap("1R"), R_1R);
	        mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), W_1R);

	        mdyn = mdyn.addForRead (PortCapability.portCap("2R"), R_2R);
	        mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), W_2R);

	        mdyn = mdyn.addForRead (PortCapability.portCap("3R"), R_3R);
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R"), W_3R);

            mdyn = mdyn.addForRead (PortCapability.portCap("4R"), R_4R);
            mdyn = mdyn.addForWrite(PortCapability.portCap("4R"), W_4R);

            mdyn = mdyn.addForRead (PortCapability.portCap("1W"), R_1W);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), W_1W);

			// Each capability lacking a total gets one from its parts. For 2R the write is null,
			// so the total is R2B. For 1W the read is null, so the total is W_1W. Only a
			// capability with both parts present is summed.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
				}
			}

			// Published only after all totals exist. Racing first callers may each build a result,
			// and whichever is set last stays.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// Returns the larger of the type1 and type2 latencies.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency());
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
