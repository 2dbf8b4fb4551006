/*
 * Estimates dynamic power and latency for a composite of three components. type1 (a macro array)
 * and type2 are both marked BASE and enter every formula through a maximum, and type3 is added on
 * top. On first call, getMacroDynamicPower builds totals for the NOOP, 1R, 2R, 1W, 1R1W and 2R1W
 * port capabilities from the components' per-mode breakups. It caches them in _dpRef, which
 * allRefsToCleanupBeforeReporting exposes for clearing. Equality and hashing rest solely on the
 * ordered map of component slots built in the constructor, and the hash is cached after first use.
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

public class MM_2R1W_A70
		extends MM_2R1W_ABSTRACT
		implements MacroLike {
	// Type1
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	// Type2
	private final MacroLike type2;
	private final int type2_n;
	/**
	 * type1 and type2 are both BASE, matching how they compete through max in every formula below.
	 */
	public static final Roles type2_roles = new Roles("BASE");
	// Type3
	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	// -----------
	// Other params
	private final BankCount n;
	private final WordsArray ws;
	private final Words wP;
	private final Bits p;
	// Cache...
	private final NumBanks numBanks;
	private final Double gateCount;
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Null until the power model is first built; clearing it forces a rebuild on the next
	 * getMacroDynamicPower call.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public String getAlgo() {
		return "2R1W_A70";
	}
	
	@Override
	public String getActualAlgo() {
		return "2R1W_A70";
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
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		// Requires an exact class match, so a variant with identical _types is still unequal.
		if(getClass() != obj.getClass()) {
			return false;
		}
		final MM_2R1W_A70 other = (MM_2R1W_A70) obj;
		return _types.equals(other._types);
	}

	/**
	 * The argument order differs from the field order: wP comes before p, and numBanks and
	 * gateCount follow directly with no bP or bPP, so callers must match this exact sequence.
	 */
	public MM_2R1W_A70(AlgoRunner _ar, AlgoContext _ax,
			Frequency f, Words w, Bits b,
			// Other params
			BankCount n, WordsArray ws, Words wP, Bits p, NumBanks numBanks, Double gateCount,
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
		this.wP = wP;
		this.p = p;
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
		// Returns the live map, which must stay unchanged because hashCode caches a value derived
		// from it.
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
			DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", $_c);
			DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", $_c), $_c);
			// Each base term keeps the larger of type1 and type2 for one port mode, so RB, RR and
			// WB each reflect one base component, never the sum of both.
			DynamicPowerBreakup RB = AlgoUtils.max(AlgoUtils.dpb(type1, "1R", $_c),
					AlgoUtils.dpb(type2, "1R", $_c));
			DynamicPowerBreakup RR = AlgoUtils.max(AlgoUtils.dpb(type1, "2R", $_c),
					AlgoUtils.dpb(type2, "2R", $_c));
			// 1W
			DynamicPowerBreakup WB = AlgoUtils.max(AlgoUtils.dpb(type1, "1W", $_c),
					AlgoUtils.dpb(type2, "1W", $_c));
			DynamicPowerBreakup g1R_G = AlgoUtils.add(RS, RB, $_c);
			// 2R is two type3 reads plus the larger of two single base reads and one dual-port
			// read RR; with RS 1, RB 4 and RR 6, it is 1 + 1 + max(8, 6) = 10.
			DynamicPowerBreakup g2R_G = AlgoUtils.add(AlgoUtils.add(RS, RS, $_c),
					AlgoUtils.max(AlgoUtils.mult(2, RB, $_c), RR), $_c);
			// 1W reads type3 once, writes it three times through WS and writes the base once.
			DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(RS, WS, $_c), WB, $_c);
			// The combined modes are sums, so with g1R 5, g2R 10 and g1W 7, 1R1W is 12 and 2R1W is
			// 17.
			DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, $_c);
			DynamicPowerBreakup g2R1W_G = AlgoUtils.add(g2R_G, g1W_G, $_c);

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), g2R1W_G);
			// Fill in missing totals as the sum of the read and write entries
			for(PortCapability pc : mdyn.portCapSet()) {
				if(mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					// When only one side is present, that side becomes the total; when neither is,
					// null is passed.
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, $_c)));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		Latency AR = type1.getLatency();
		Latency BR = type2.getLatency();
		Latency CR = type3.getLatency();
		// The base and type3 latencies add: latencies 2, 3 and 1 give max(2, 3) + 1 = 4.
		return AlgoUtils.add(AlgoUtils.max(AR, BR), CR);
	}

	@Override
	public String toString() {
		// The cache references print their current values, so caches that are not yet filled show
		// null.
		return "MM_2R1W_A70(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", wP=" + wP + ", p=" + p + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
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
