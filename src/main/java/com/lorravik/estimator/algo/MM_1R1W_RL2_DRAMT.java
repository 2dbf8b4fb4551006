/*
 * Estimates dynamic power and latency for a one-read one-write macro built from three sub-macro
 * kinds, each held with an instance count. getMacroDynamicPower combines each sub-macro's 1R and
 * 1W power into totals for the 1R, 1W and 1R1W port capabilities, builds them once and caches them
 * in _dpRef, which is also added to the cleanup list used before reporting. Equality and hashing
 * depend only on the type/count pairs in _types. Of the size parameters, only r changes a result:
 * when it compares equal to zero, type2 drops out of the base power and the latency.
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

public class MM_1R1W_RL2_DRAMT extends MM_1R1W_ABSTRACT implements MacroLike {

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
	 * Apart from r, these size values are only printed by toString; none of them enters the power
	 * or latency results.
	 */
	private final BankCount n;
	private final BankCount r;
	private final Bits bP;
	private final Words wP;
	private final BankCount nP;
	private final Words wPP;
	private final Bits p;
	private final NumBanks numBanks;

	/**
	 * Maps "type1" to "type3" to (sub-macro, count) pairs in insertion order; types() hands out
	 * this same map, and equals and hashCode read it.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();

	@Override
	public String getAlgo() {
		return "1R1W_RL2_DRAMT";
	}

	@Override
	public String getActualAlgo() {
		return "1R1W_RL2_DRAMT";
	}

	/**
	 * Appends _dpRef to the parent's list so the cached power result is among the references
	 * handled before reporting.
	 */
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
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

	/**
	 * The exact class must match, so a different macro class with an equal map never matches,
	 * while instances that differ only in n, r or other sizes are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MM_1R1W_RL2_DRAMT other = (MM_1R1W_RL2_DRAMT) obj;
		return _types.equals(other._types);
	}

	public MM_1R1W_RL2_DRAMT(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, BankCount r, Bits bP, Words wP, BankCount nP, Words wPP, Bits p, NumBanks numBanks, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3,
			int type3_n) {
		super(_ar, _ax, f, w, b);

		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.n = n;
		this.r = r;
		this.bP = bP;
		this.wP = wP;
		this.nP = nP;
		this.wPP = wPP;
		this.p = p;
		this.numBanks = numBanks;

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
	public NumBanks getNumBanks() {
		return numBanks;
	}

	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	/**
	 * The result is built only while _dpRef is empty; two threads arriving together may each build
	 * one, and the later set replaces the earlier.
	 */
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();

			CellCountBreakup _c = getCellCountBreakup();

			// The NOOP entry is built from the cell-count breakup alone, with no sub-macro power.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

			//// 1R1W BASE //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			DynamicPowerBreakup RB = ArithUtils.compare(r, 0).intValue() == 0 ? AlgoUtils.dpb(type1, "1R", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
			// As with RB, the write side uses type1 alone when r is zero, and otherwise the
			// AlgoUtils.max of type1's and type2's 1W power.
			DynamicPowerBreakup WB = ArithUtils.compare(r, 0).intValue() == 0 ? AlgoUtils.dpb(type1, "1W", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));
			DynamicPowerBreakup RSC = AlgoUtils.dpb(type3, "1R", _c);
			// Each write charges type3's 1W power twice, so a 1W power of 3 units gives WSC = 6.
			DynamicPowerBreakup WSC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RSC, RB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(RSC, AlgoUtils.max(WB, WSC), _c));
			// Counts two type3 reads plus WSC: with a type3 1R power of 1 and 1W power of 3, type3
			// adds 1+1+6 = 8 units on top of RB and WB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RSC, _c), RB, _c), WB, _c), WSC, _c));
			// Derive any missing totals from the read and write parts
			for (PortCapability pc : mdyn.portCapSet()) {
				// The three totals above are already set, so only other capabilities from
				// portCapSet get one here: read alone, write alone, or their sum.
				if (mdyn.getForTotal(pc) == null) {
					// These locals shadow the field r only inside this loop.
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
				}
			}

			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// Takes the largest sub-macro latency, putting a zero latency in type2's place when r is
		// zero so it cannot raise the result.
		return AlgoUtils.max(type1.getLatency(), ArithUtils.compare(r, 0).intValue() == 0 ? AlgoUtils.lat(0) : type2.getLatency(), type3.getLatency());
	}

	@Override
	public String toString() {
		return "MM_1R1W_RL2_DRAMT" + "(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", r=" + r + ", bP=" + bP + ", wP=" + wP + ", nP=" + nP + ", wPP=" + wPP
				+ ", p=" + p + ", numBanks=" + getNumBanks() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}
}
