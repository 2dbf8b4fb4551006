/*
 * Estimates dynamic power and latency for a composite built from three components, each paired
 * with a count: type1 is a macro array, and type2 and type3 are single macros. The constructor
 * records the components in an ordered map, and that map alone drives equals and hashCode. On
 * first use, getMacroDynamicPower combines the components' per-mode power breakups into totals for
 * the NOOP, 1R, 1W, 2R, 1R1W and 2R1W port capabilities. It caches the result in _dpRef, which
 * allRefsToCleanupBeforeReporting lists for clearing. Latency before flopping is the largest of
 * the three component latencies.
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

/**
 * Only the three component slots define identity. The fields n, ws, bP, p, wP, bPP, numBanks and
 * gateCount serve toString and the getters, so two instances that differ only in them compare
 * equal.
 */
public class MM_2R1W_A682
		extends MM_2R1W_ABSTRACT
		implements MacroLike {
	// Type1
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	// Type2
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");
	// Type3
	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	// -----------
	// Other params
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits p;
	private final Words wP;
	private final Bits bPP;
	// Cache...
	private final NumBanks numBanks;
	private final Double gateCount;
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Null means the power model has not been built yet, so clearing it makes the next
	 * getMacroDynamicPower call rebuild it from the components.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public String getAlgo() {
		return "2R1W_A682";
	}

	@Override
	public String getActualAlgo() {
		return "2R1W_A682";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if(hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		// 1. Check Referential equality first, if same then must also be equal.
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass or another variant with identical _types is
		// never equal.
		if(getClass() != obj.getClass()) {
			return false;
		}
		final MM_2R1W_A682 other = (MM_2R1W_A682) obj;
		// 5. Compare a whole bunch of non-primitive members where the method-call or the cost of the comparison is expensive.
		return _types.equals(other._types);
	}

	public MM_2R1W_A682(AlgoRunner _ar, AlgoContext _ax,
			Frequency f, Words w, Bits b,
			// Other params
			BankCount n, WordsArray ws, Bits bP, Bits p, Words wP, Bits bPP,
			// Cached other params
			NumBanks numBanks, Double gateCount,
			// Type1
			MacroArray<MacroLike> type1, int type1_n,
			// Type2
			MacroLike type2, int type2_n,
			// Type3
			MacroLike type3, int type3_n
	) {
		super(_ar, _ax, f, w, b);
		// Type1
		this.type1 = type1;
		this.type1_n = type1_n;
		// Type2
		this.type2 = type2;
		this.type2_n = type2_n;
		// Type3
		this.type3 = type3;
		this.type3_n = type3_n;
		// -----------
		// Other params
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.p = p;
		this.wP = wP;
		this.bPP = bPP;
		// Cache...
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		this._types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
		this._types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		// Returns the live field rather than a copy, and it must stay unchanged after construction
		// because hashCode caches a value computed from it.
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup $_c = getCellCountBreakup();
			// NOOP
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup($_c));
			// The type2 terms are scaled: RS is twice its 1R breakup and WS is three times its 1W
			// breakup, so unit figures give RS 2 and WS 3.
			DynamicPowerBreakup RS = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1R", $_c), $_c);
			DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(type2, "1W", $_c), $_c);
			// type3 gets the same scaling into RC and WC, while the type1 terms RB and WB are
			// taken once, unscaled.
			DynamicPowerBreakup RC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1R", $_c), $_c);
			DynamicPowerBreakup WC = AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", $_c), $_c);
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", $_c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", $_c);
			// 1R
			DynamicPowerBreakup g1R = AlgoUtils.add(AlgoUtils.add(RS, RC, $_c), RB, $_c);
			// 2R
			DynamicPowerBreakup g2R = AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, $_c),
					AlgoUtils.mult(2, RC, $_c), $_c), AlgoUtils.mult(2, RB, $_c), $_c);
			// 1W
			DynamicPowerBreakup g1W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RC, $_c), WB, $_c),
					AlgoUtils.mult(2, WS, $_c), $_c), WC, $_c);
			// T1W
			DynamicPowerBreakup ng1W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RC, $_c), WS, $_c), WB, $_c);
			// g1R is RS+RC+RB, and g2R doubles each of those three terms, so g2R is twice g1R;
			// with RS 2, RC 2 and RB 1, that gives 5 and 10.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R);
			// The 1W entry is ng1W, which is RS+RC+WS+WB. g1W counts WS twice and adds WC, and it
			// is used only in the 1R1W and 2R1W sums.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), ng1W);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R);
			// The combined modes are plain sums, 1R1W as g1R+g1W and 2R1W as g2R+g1W; with g1R 5,
			// g2R 10 and g1W 7, they come to 12 and 17.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(g1R, g1W, $_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(g2R, g1W, $_c));
			// Fill in missing totals as the sum of the read and write entries
			for(PortCapability pc : mdyn.portCapSet()) {
				if(mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					// A missing side is not added: when only one of the read and write breakups is
					// present, that one becomes the total, and when neither is present, null is
					// passed.
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, $_c)));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// Takes the slowest component and adds nothing, so latencies 2, 3 and 1 give 3.
		Latency lC = AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
		return lC;
	}

	@Override
	public String toString() {
		// AtomicReference prints its current value, so a hash or power cache that is not yet
		// filled shows as null.
		return "MM_2R1W_A682(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p + ", wP=" + wP + ", bPP=" + bPP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
				+ ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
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
