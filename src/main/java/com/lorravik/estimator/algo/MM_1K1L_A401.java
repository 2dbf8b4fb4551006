/*
 * Models a composite macro labelled 1K1L_A401, made of six component macros, each paired with a
 * count, plus further sizing values that this class only stores and prints. The constructor
 * records the six (macro, count) pairs in _types in slot order, and _types alone decides equality
 * and the cached hash code. getMacroDynamicPower builds dynamic power once from the first three
 * components and caches it in _dpRef. That reference is offered for cleanup together with the
 * superclass's references. Latency is the largest of the first four components' latencies.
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
public class MM_1K1L_A401 extends MM_1K1L_ABSTRACT implements com.lorravik.estimator.common.MacroLike {
	/**
	 * Returns the same identifier as getActualAlgo.
	 */
	@Override
	public String getAlgo() {
		return "1K1L_A401";
	}

	@Override
	public String getActualAlgo() {
		return "1K1L_A401";
	}

	@Override
	public java.util.List<java.util.concurrent.atomic.AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds _dpRef, the cache filled by getMacroDynamicPower, to the superclass's references,
		// so the cached dynamic power is among the references to clean up before reporting.
		final java.util.List<java.util.concurrent.atomic.AtomicReference<?>> ret = Utils
				.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		// The hash is computed from _types on the first call and cached. Racing first calls
		// compute the same value, so whichever set lands last stores an equal value. The cache
		// holds only while _types is left unchanged after construction.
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
		// An exact class match is required, so a subclass or sibling algorithm never compares
		// equal here. Only _types is compared, so n, y, gateCount and the other sizing fields play
		// no part.
		if (getClass() != obj.getClass())
			return false;
		final MM_1K1L_A401 other = (MM_1K1L_A401) obj;
		return _types.equals(other._types);
	}

	/**
	 * type1 to type6 each hold one component, and typeN_n holds its count; both also live in
	 * _types under the key "typeN".
	 */
	private final MacroLike type1;

	private final int type1_n;

	/**
	 * The role labels are static per slot, set once in the static block and shared by every
	 * instance.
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

	/**
	 * The values from n through qP are read only by toString in this class.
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
	 * Maps each slot name to its (macro, count) pair in insertion order type1..type6; this fixes
	 * the iteration order and is the sole input to equals and hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	static {
		// Only slot 1 carries the BASE role; slots 2 to 6 are UNDEFINED.
		type1_roles = new Roles("BASE");
		type2_roles = new Roles("UNDEFINED");
		type3_roles = new Roles("UNDEFINED");
		type4_roles = new Roles("UNDEFINED");
		type5_roles = new Roles("UNDEFINED");
		type6_roles = new Roles("UNDEFINED");
	}

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

	/**
	 * Stays null until getMacroDynamicPower first completes.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	public MM_1K1L_A401(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f, final Words w, final Bits b,
			final BankCount n, final Bits y, final Bits yP, final Bits bP, final Bits p, final Bits r, final Bits l,
			final Bits s, final Words q, final Words qP, final NumBanks numBanks, final Double gateCount,
			final MacroLike type1, final int type1_n, final MacroLike type2, final int type2_n, final MacroLike type3,
			final int type3_n, final MacroLike type4, final int type4_n, final MacroLike type5, final int type5_n,
			final MacroLike type6, final int type6_n) {
		// The base class receives _ar, _ax, f, w and b, and getMacroDynamicPower relies on it
		// through getCellCountBreakup.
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
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
		_types.put("type2", new Utils.Pair<>(type2, type2_n));
		_types.put("type3", new Utils.Pair<>(type3, type3_n));
		_types.put("type4", new Utils.Pair<>(type4, type4_n));
		_types.put("type5", new Utils.Pair<>(type5, type5_n));
		_types.put("type6", new Utils.Pair<>(type6, type6_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		// Returns the live map that equality and the cached hash depend on, so callers must not
		// modify it.
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		// Concurrent first calls may each build a result; the last one set is kept.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Per-operation terms come from three slots: RS and WS from type3, RB and WB from
			// type1, RC and WC from type2. Writes to type3 are weighted by 3 and writes to type2
			// by 2.
			final DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
			final DynamicPowerBreakup WS = AlgoUtils.mult(Integer.valueOf(3), AlgoUtils.dpb(type3, "1W", _c), _c);
			final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			final DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			final DynamicPowerBreakup WC = AlgoUtils.mult(Integer.valueOf(2), AlgoUtils.dpb(type2, "1W", _c), _c);
			// The 1R total sums the three reads. The 1W total sums every term except RB. With each
			// read and write breakup worth 1 unit, 1R = 1+1+1 = 3, 1W = 1+3+1+2+1 = 8, and 1R1W =
			// 3+8 = 11.
			final DynamicPowerBreakup g1R_G = /* 1R */AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);/* 1W */
			final DynamicPowerBreakup g1W_G = AlgoUtils
					.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
			final DynamicPowerBreakup g2W_G = AlgoUtils.mult(Integer.valueOf(2), g1W_G, _c);
			final DynamicPowerBreakup g1R1W_G = /* 1R1W */AlgoUtils.add(g1R_G, g1W_G, _c);
			AlgoUtils.add(g1R_G, g2W_G, _c);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
			// Any port capability still lacking a total gets one from its read and write parts:
			// the present part if only one exists, their sum if both do, and null if neither does.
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
		// Only type1 to type4 are compared, so type5 and type6 never affect this latency.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency(), type4.getLatency());
	}

	@Override
	public String toString() {
		// numBanks and gateCount are printed through their getters, so an overriding getter
		// changes the text.
		return "MM_1K1L_A401(" + "type1=" + type1 + ", " + "type1_n=" + type1_n + ", " + "type2=" + type2 + ", "
				+ "type2_n=" + type2_n + ", " + "type3=" + type3 + ", " + "type3_n=" + type3_n + ", " + "type4="
				+ type4 + ", " + "type4_n=" + type4_n + ", " + "type5=" + type5 + ", " + "type5_n=" + type5_n + ", "
				+ "type6=" + type6 + ", " + "type6_n=" + type6_n + ", " + "n=" + n + ", " + "y=" + y + ", " + "yP="
				+ yP + ", " + "bP=" + bP + ", " + "p=" + p + ", " + "r=" + r + ", " + "l=" + l + ", " + "s=" + s + ", "
				+ "q=" + q + ", " + "qP=" + qP + ", " + "numBanks=" + getNumBanks() + ", " + "gateCount="
				+ getGateCount() + ", " + "_types=" + _types + ", " + "_hashCodeRef=" + _hashCodeRef + ", " + "_dpRef="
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
