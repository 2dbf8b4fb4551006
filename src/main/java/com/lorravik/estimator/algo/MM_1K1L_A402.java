/*
 * Models a composite macro labelled 1K1L_A402, made of eight component macros, each with a count,
 * plus sizing values that are stored only for printing. The (macro, count) pairs go into _types in
 * slot order, and _types is the only state compared by equals and hashed by hashCode.
 * getMacroDynamicPower combines the read and write breakups of slots 1 to 3 into totals per port
 * capability, computing them once and keeping them in _dpRef. _dpRef is appended to the
 * superclass's cleanup references. The non-flopped latency is the maximum over slots 1 to 4.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.CellCountBreakup;
import com.lorravik.estimator.common.DynamicPowerBreakup;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroDynamicPower;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.Words;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("PMD")
public class MM_1K1L_A402 extends MM_1K1L_ABSTRACT implements com.lorravik.estimator.common.MacroLike {
	/**
	 * Reports the same identifier as getActualAlgo.
	 */
	@Override
	public String getAlgo() {
		return "1K1L_A402";
	}

	@Override
	public String getActualAlgo() {
		return "1K1L_A402";
	}

	@Override
	public java.util.List<java.util.concurrent.atomic.AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Puts _dpRef after the superclass's references, so the cached dynamic power is included
		// in the set to clean up before reporting.
		final java.util.List<java.util.concurrent.atomic.AtomicReference<?>> ret = Utils
				.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		// The hash is lazily derived from _types alone and kept. Two threads racing here both
		// store the same number, so either write serves.
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Instances of other classes, including subclasses, are rejected before comparing. Two
		// objects with identical components but different n, gateCount or other sizing values
		// still compare equal.
		if (getClass() != obj.getClass())
			return false;
		final MM_1K1L_A402 other = (MM_1K1L_A402) obj;
		return _types.equals(other._types);
	}

	/**
	 * Slots type1 to type8 each pair a component macro with its count field typeN_n. The same pair
	 * is mirrored in _types under "typeN".
	 */
	private final MacroLike type1;

	private final int type1_n;

	/**
	 * These role labels belong to the class, not the instance, and are assigned in the static
	 * block.
	 */
	public final static Roles type1_roles;

	private final MacroLike type2;

	private final int type2_n;

	public final static Roles type2_roles;

	private final MacroLike type3;

	private final int type3_n;

	public final static Roles type3_roles;

	private final MacroLike type4;

	private final int type4_n;

	public final static Roles type4_roles;

	private final MacroLike type5;

	private final int type5_n;

	public final static Roles type5_roles;

	private final MacroLike type6;

	private final int type6_n;

	public final static Roles type6_roles;

	private final MacroLike type7;

	private final int type7_n;

	public final static Roles type7_roles;

	private final MacroLike type8;

	private final int type8_n;

	public final static Roles type8_roles;

	/**
	 * The values from n through qP feed only toString here.
	 */
	private final BankCount n;

	private final Bits y;

	private final Bits yP;

	private final Bits bP;

	private final Bits p;

	private final Bits r;

	private final Bits l;

	private final Bits s;

	private final Words q;

	private final Words qP;

	private final NumBanks numBanks;

	private final Double gateCount;

	/**
	 * Maps slot name to (macro, count) in order type1..type8. Both equals and hashCode use this
	 * map and nothing else.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	static {
		// Slots 1, 2 and 8 are BASE, and slots 3 to 7 are SPARE. The dynamic-power terms RS and WS
		// therefore come from a SPARE slot.
		type1_roles = new Roles("BASE");
		type2_roles = new Roles("BASE");
		type3_roles = new Roles("SPARE");
		type4_roles = new Roles("SPARE");
		type5_roles = new Roles("SPARE");
		type6_roles = new Roles("SPARE");
		type7_roles = new Roles("SPARE");
		type8_roles = new Roles("BASE");
	}

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

	/**
	 * Holds nothing until the first getMacroDynamicPower call stores its result.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	public MM_1K1L_A402(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f, final Words w, final Bits b,
			final BankCount n, final Bits y, final Bits yP, final Bits bP, final Bits p, final Bits r, final Bits l,
			final Bits s, final Words q, final Words qP, final NumBanks numBanks, final Double gateCount,
			final MacroLike type1, final int type1_n, final MacroLike type2, final int type2_n, final MacroLike type3,
			final int type3_n, final MacroLike type4, final int type4_n, final MacroLike type5, final int type5_n,
			final MacroLike type6, final int type6_n, final MacroLike type7, final int type7_n, final MacroLike type8,
			final int type8_n) {
		// The base class keeps _ar, _ax, f, w and b. getCellCountBreakup, used for every power
		// term, comes from there.
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.type4 = type4;
		this.type4_n = type4_n;
		this.type5 = type5;
		this.type5_n = type5_n;
		this.type6 = type6;
		this.type6_n = type6_n;
		this.type7 = type7;
		this.type7_n = type7_n;
		this.type8 = type8;
		this.type8_n = type8_n;
		this.n = n;
		this.y = y;
		this.yP = yP;
		this.bP = bP;
		this.p = p;
		this.r = r;
		this.l = l;
		this.s = s;
		this.q = q;
		this.qP = qP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		// The map is filled from the same arguments as the fields, so both views always agree.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
		_types.put("type2", new Utils.Pair<>(type2, type2_n));
		_types.put("type3", new Utils.Pair<>(type3, type3_n));
		_types.put("type4", new Utils.Pair<>(type4, type4_n));
		_types.put("type5", new Utils.Pair<>(type5, type5_n));
		_types.put("type6", new Utils.Pair<>(type6, type6_n));
		_types.put("type7", new Utils.Pair<>(type7, type7_n));
		_types.put("type8", new Utils.Pair<>(type8, type8_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		// Hands out the map itself. Modifying it would change equality while the stored hash stays
		// as first computed.
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		// Concurrent first calls can each build a result, and the later set replaces the earlier
		// one.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Only slots 1 to 3 contribute to power. type3 gives RS and a write term WS weighted
			// by 3, type1 gives RB and WB unweighted, and type2 gives RC and a write term WC
			// weighted by 2.
			final DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
			final DynamicPowerBreakup WS = AlgoUtils.mult(Integer.valueOf(3), AlgoUtils.dpb(type3, "1W", _c), _c);
			final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			final DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			final DynamicPowerBreakup WC = AlgoUtils.mult(Integer.valueOf(2), AlgoUtils.dpb(type2, "1W", _c), _c);
			// Reading costs RS+RC+RB. Writing costs RS+WS+RC+WC+WB. For example, with reads worth
			// 2 and writes worth 1 per slot, 1R = 2+2+2 = 6, 1W = 2+3+2+2+1 = 10, and 1R1W = 16.
			final DynamicPowerBreakup g1R_G = /* 1R */AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);/* 1W */
			final DynamicPowerBreakup g1W_G = AlgoUtils
					.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
			final DynamicPowerBreakup g2W_G = AlgoUtils.mult(Integer.valueOf(2), g1W_G, _c);
			final DynamicPowerBreakup g1R1W_G = /* 1R1W */AlgoUtils.add(g1R_G, g1W_G, _c);
			AlgoUtils.add(g1R_G, g2W_G, _c);
			// Records the three combined totals under their port capability keys.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
			// Each capability with no total yet takes its read part, its write part or their sum,
			// whichever are present. If both parts are absent, the total is set to null.
			for (final PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public com.lorravik.estimator.common.Latency getNonFloppedLatency() {
		// type5 to type8 are not consulted, so their latencies never raise this value.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency(), type4.getLatency());
	}

	@Override
	public String toString() {
		// The string includes every slot, every sizing value and both cache references. numBanks
		// and gateCount are read through their getters.
		return "MM_1K1L_A402(" + "type1=" + type1 + ", " + "type1_n=" + type1_n + ", " + "type2=" + type2 + ", "
				+ "type2_n=" + type2_n + ", " + "type3=" + type3 + ", " + "type3_n=" + type3_n + ", " + "type4="
				+ type4 + ", " + "type4_n=" + type4_n + ", " + "type5=" + type5 + ", " + "type5_n=" + type5_n + ", "
				+ "type6=" + type6 + ", " + "type6_n=" + type6_n + ", " + "type7=" + type7 + ", " + "type7_n="
				+ type7_n + ", " + "type8=" + type8 + ", " + "type8_n=" + type8_n + ", " + "n=" + n + ", " + "y=" + y
				+ ", " + "yP=" + yP + ", " + "bP=" + bP + ", " + "p=" + p + ", " + "r=" + r + ", " + "l=" + l + ", "
				+ "s=" + s + ", " + "q=" + q + ", " + "qP=" + qP + ", " + "numBanks=" + getNumBanks() + ", "
				+ "gateCount=" + getGateCount() + ", " + "_types=" + _types + ", " + "_hashCodeRef=" + _hashCodeRef
				+ ", " + "_dpRef=" + _dpRef + ")";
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
