/*
 * Models a memory macro built from three sub-macros (type1, type2, type3), each paired with a
 * count. It derives per-port dynamic power and non-flopped latency from those sub-macros. The
 * scalar m chooses how many type1/type2 reads and writes are added up, and r decides whether type2
 * contributes at all. The power result and the hash code are computed on first use and cached in
 * atomic references. allRefsToCleanupBeforeReporting exposes the power cache so that it can be
 * cleared before reporting, and equality depends only on the sub-macro map.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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

public class MM_2RW_MT_DRAMA extends MM_2RW_ABSTRACT implements MacroLike {
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	/**
	 * Of these scalars only m and r enter any computation here; the rest are only stored and
	 * printed by toString, and none of them affect equals or hashCode.
	 */
	private final BankCount m;
	private final BankCount n;
	private final BankCount r;
	private final Bits bP;
	private final Frequency fP;
	private final Words wP;
	private final BankCount nP;
	private final Words wPP;
	private final Words wPPP;
	private final Words wPPPP;
	private final Bits p;
	private final NumBanks numBanks;

	/**
	 * Holds each sub-macro with its count under a fixed key; it is the sole basis of equals and
	 * hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	/**
	 * The hash is cached on first call; the get-then-set is not atomic, so concurrent first
	 * callers may each compute and store it.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();

	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	@Override
	public String getAlgo() {
		return "2RW_MT_DRAMA";
	}

	@Override
	public String getActualAlgo() {
		return "2RW_MT_DRAMA";
	}
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// The superclass references come first, then _dpRef, so the cached power result is among
		// the references cleared before reporting.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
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
		MM_2RW_MT_DRAMA other = (MM_2RW_MT_DRAMA) obj;
		// Two instances with the same sub-macros and counts are equal even when m, r or the other
		// scalars differ.
		return _types.equals(other._types);
	}

	public MM_2RW_MT_DRAMA(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b,
			BankCount m,
			BankCount n,
			BankCount r,
			Bits bP,
			Frequency fP,
			Words wP,
			BankCount nP,
			Words wPP,
			Words wPPP,
			Words wPPPP,
			Bits p,
			NumBanks numBanks,
			MacroLike type1,
			int type1_n,
			MacroLike type2,
			int type2_n,
			MacroLike type3,
			int type3_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.m = m;
		this.n = n;
		this.r = r;
		this.bP = bP;
		this.fP = fP;
		this.wP = wP;
		this.nP = nP;
		this.wPP = wPP;
		this.wPPP = wPPP;
		this.wPPPP = wPPPP;
		this.p = p;
		this.numBanks = numBanks;

		// The keys type1, type2 and type3 are fixed here; types() returns this same map rather
		// than a copy.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
		_types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (null == mdyn) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// RS and WS are type3's single-read and single-write costs, and every port capability
			// below includes at least one RS.
			DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
			DynamicPowerBreakup WS = AlgoUtils.dpb(type3, "1W", _c);

			// When r is zero, only type1's read cost is used; otherwise the larger of type1's and
			// type2's is taken.
			DynamicPowerBreakup RB = ((ArithUtils.compare(this.r, Integer.valueOf(0)).intValue() == 0) ? AlgoUtils.dpb(type1, "1R", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c)));
			DynamicPowerBreakup RR = AlgoUtils.mult(m, RB, _c);
			DynamicPowerBreakup WB1 = ((ArithUtils.compare(this.r, Integer.valueOf(0)).intValue() == 0) ? AlgoUtils.dpb(type1, "1W", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c)));
			// Write cost is two base writes plus m−2 base reads; for example, m=4 gives 2·WB1 +
			// 2·RB, and m=2 leaves only 2·WB1.
			DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), WB1, _c), AlgoUtils.mult(ArithUtils.sub(m, Integer.valueOf(2)), RB, _c), _c);
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RS, RB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c));
			// Two reads cost 2·RS plus the larger of 2·RB and m·RB; with m=4 that compares 2·RB
			// against 4·RB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), RS, _c), AlgoUtils.max(AlgoUtils.mult(Integer.valueOf(2), RB, _c), RR), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), RS, _c), WS, _c), RB, _c), WB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(Integer.valueOf(2), AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c), _c));

			// fill in missing totals from the read and write parts
			for (PortCapability pc : mdyn.portCapSet()) {
				if (null == mdyn.getForTotal(pc)) {
					// The local r here is the read breakup and shadows the field r. The missing
					// total becomes read plus write, or whichever one is non-null.
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, _c)));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// Latency is type3's latency plus the larger of type1's and, only when r is non-zero,
		// type2's; for example, 1 + max(2, 3) = 4 with r>0, or 1 + max(2, 0) = 3 with r=0.
		return AlgoUtils.add(type3.getLatency(), AlgoUtils.max(type1.getLatency(), (ArithUtils.compare(r, Integer.valueOf(0)).intValue() == 0) ? AlgoUtils.lat(Integer.valueOf(0)) : type2.getLatency()));
	}


	@Override
	public String toString() {
		// The output includes the cache references, so it can change once hashCode or
		// getMacroDynamicPower has run.
		return "MM_2RW_MT_DRAMA(" + "type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + ", m=" + m
				+ ", n=" + n + ", r=" + r + ", bP=" + bP + ", fP=" + fP + ", wP=" + wP + ", nP=" + nP + ", wPP=" + wPP + ", wPPP=" + wPPP + ", wPPPP=" + wPPPP + ", p=" + p
				+ ", numBanks=" + getNumBanks()
				+ ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {
		return numBanks;
	}
}
