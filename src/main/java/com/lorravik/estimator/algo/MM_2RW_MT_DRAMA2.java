/*
 * Models a memory macro from three sub-macros (type1, type2, type3) and their counts, deriving
 * per-port dynamic power and non-flopped latency from them. Its power and latency formulas match
 * MM_2RW_MT_DRAMA's: m scales the base reads and writes, and a non-zero r brings in type2. The
 * power breakup and the hash code are computed on first use and cached.
 * allRefsToCleanupBeforeReporting exposes the power cache for clearing, and equality rests only on
 * the sub-macro map.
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

public class MM_2RW_MT_DRAMA2 extends MM_2RW_ABSTRACT implements MacroLike {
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
	 * Of these scalars only m and r are used in calculations; wb, wp, wr and the others are only
	 * stored and shown by toString, and none of them affect equals or hashCode.
	 */
	private final BankCount m;
	private final Words wb;
	private final Bits bP;
	private final Frequency fP;
	private final Words wP;
	private final Words wPP;
	private final BankCount n;
	private final Words wp;
	private final Words wr;
	private final BankCount r;
	private final Words wPPP;
	private final Bits p;
	private final NumBanks numBanks;
	/**
	 * Holds each sub-macro and its count under a fixed key; equals and hashCode use nothing else.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	/**
	 * The lazily stored hash is not set atomically with its check, so concurrent first calls may
	 * each compute it.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	@Override
	public String getAlgo() {
		return "2RW_MT_DRAMA2";
	}

	@Override
	public String getActualAlgo() {
		return "2RW_MT_DRAMA2";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Appends _dpRef after the superclass references so that the cached power result is
		// cleared along with them before reporting.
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
		MM_2RW_MT_DRAMA2 other = (MM_2RW_MT_DRAMA2) obj;
		// Instances that differ only in m, r or other scalars still compare equal.
		return _types.equals(other._types);
	}

	public MM_2RW_MT_DRAMA2(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount m, Words wb, Bits bP, Frequency fP, Words wP, Words wPP, BankCount n, Words wp, Words wr,
			BankCount r, Words wPPP, Bits p, NumBanks numBanks, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.m = m;
		this.wb = wb;
		this.bP = bP;
		this.fP = fP;
		this.wP = wP;
		this.wPP = wPP;
		this.n = n;
		this.wp = wp;
		this.wr = wr;
		this.r = r;
		this.wPPP = wPPP;
		this.p = p;
		this.numBanks = numBanks;

		// Fixed keys type1, type2 and type3; types() hands out this same map.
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
			// type3's single-read and single-write costs, added into every port capability below.
			DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
			DynamicPowerBreakup WS = AlgoUtils.dpb(type3, "1W", _c);

			// When r is zero, RB is type1's read alone; otherwise it is the larger of the type1
			// and type2 reads.
			DynamicPowerBreakup RB = ((ArithUtils.compare(this.r, Integer.valueOf(0)).intValue() == 0) ? AlgoUtils.dpb(type1, "1R", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c)));
			DynamicPowerBreakup RR = AlgoUtils.mult(m, RB, _c);
			DynamicPowerBreakup WB1 = ((ArithUtils.compare(this.r, Integer.valueOf(0)).intValue() == 0) ? AlgoUtils.dpb(type1, "1W", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c)));
			// Two base writes plus m−2 base reads; for example, m=3 gives 2·WB1 + 1·RB.
			DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), WB1, _c), AlgoUtils.mult(ArithUtils.sub(m, Integer.valueOf(2)), RB, _c), _c);

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RS, RB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c));
			// Two reads take 2·RS plus the larger of 2·RB and m·RB; for example, m=3 weighs 2·RB
			// against 3·RB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), RS, _c), AlgoUtils.max(AlgoUtils.mult(Integer.valueOf(2), RB, _c), RR), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), RS, _c), WS, _c), RB, _c), WB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(Integer.valueOf(2), AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c), _c));

			// fill in missing totals from the read and write parts
			for (PortCapability pc : mdyn.portCapSet()) {
				if (null == mdyn.getForTotal(pc)) {
					// This local r is a read breakup that hides the field r. The missing total
					// falls back to read plus write, or whichever exists.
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
		// type3 latency plus the larger of type1's and (only when r is non-zero) type2's; for
		// example, type3=2, type1=1, type2=5 gives 7 when r>0 and 3 when r=0.
		return AlgoUtils.add(type3.getLatency(), AlgoUtils.max(type1.getLatency(), (ArithUtils.compare(r, Integer.valueOf(0)).intValue() == 0) ? AlgoUtils.lat(Integer.valueOf(0)) : type2.getLatency()));
	}

	@Override
	public String toString() {
		// The cache references are printed too, so the text differs before and after the first
		// hashCode or power call.
		return "MM_2RW_MT_DRAMA2(" + "type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + ", m=" + m + ", wb="
				+ wb + ", bP=" + bP + ", fP=" + fP + ", wP=" + wP + ", wPP=" + wPP + ", n=" + n + ", wp=" + wp + ", wr=" + wr + ", r=" + r + ", wPPP=" + wPPP + ", p=" + p + ", numBanks="
				+ getNumBanks() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {
		return numBanks;
	}

}
