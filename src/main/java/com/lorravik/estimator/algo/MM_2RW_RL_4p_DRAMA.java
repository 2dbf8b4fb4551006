/*
 * Builds a power and latency cost model for a macro made of four single sub-macros, where the
 * count r decides whether type2 takes part at all. When r is zero the type1 read and write costs
 * are used alone; otherwise each is the max of the type1 and type2 costs, and latency likewise
 * includes type2 only when r is nonzero. getMacroDynamicPower turns these into NOOP, 1R, 1W, 1R1W,
 * 2R and 2W totals and caches them in _dpRef, which is listed for cleanup before reporting. equals
 * and hashCode depend only on the _types map filled by the constructor.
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

public class MM_2RW_RL_4p_DRAMA extends MM_2RW_ABSTRACT implements MacroLike {
	@Override public String getAlgo() { return "2RW_RL_4p_DRAMA"; }
	@Override public String getActualAlgo() { return "2RW_RL_4p_DRAMA"; }
	/**
	 * Adds _dpRef to the superclass list so the cached model can be dropped and rebuilt on the
	 * next call.
	 */
	@Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() { List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting()); ret.add(_dpRef); return ret; } 
	/**
	 * The hash comes only from _types and is cached on first use; racing threads each compute and
	 * store the same value while _types is unchanged.
	 */
	@Override public int hashCode() { Integer hashCode = _hashCodeRef.get(); if (hashCode == null) { hashCode = _types.hashCode(); _hashCodeRef.set(hashCode); } return hashCode; }
	/**
	 * Equality compares only _types, so m, r and the other sizing fields play no part.
	 */
	@Override public boolean equals(final Object obj) {
		if (this == obj) return true;
		else if (obj == null) return false;
		else if (getClass() != obj.getClass()) return false;
		else return _types.equals(((MM_2RW_RL_4p_DRAMA)obj)._types);
	}


	/**
	 * Each typeN macro is paired with a count typeN_n that is only stored in _types and printed.
	 */
	private final MacroLike type1; 
	private final int type1_n; 
	public static final Roles type1_roles = new Roles("BASE");
	
	/**
	 * type2 is read by the cost and latency code only when r is nonzero.
	 */
	private final MacroLike type2; 
	private final int type2_n; 
	public static final Roles type2_roles = new Roles("UNDEFINED");
	
	private final MacroLike type3; 
	private final int type3_n; 
	public static final Roles type3_roles = new Roles("UNDEFINED");
	
	private final MacroLike type4; 
	private final int type4_n; 
	public static final Roles type4_roles = new Roles("UNDEFINED");
	
	/**
	 * m scales the type1 read terms in RR and WB, and r switches type2 on; n, bP, fP, wP, nP, wPP,
	 * wPPP, wPPPP, p and mP are only stored and printed.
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
	private final BankCount mP;
	
	private final NumBanks numBanks;
	
	private final LinkedHashMap<String,Utils.Pair<Object,Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	
	@Override public LinkedHashMap<String,Utils.Pair<Object,Integer>> types() {
		return _types;
	}

	@Override public MacroDynamicPower getMacroDynamicPower() {
		// Returns the cached model when present; concurrent first calls may each build one, and
		// the last set wins.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower(); 
			
			final CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// RS/WS come from type4 and RC/WC from type3, with each write cost counted twice.
			final DynamicPowerBreakup RS = AlgoUtils.dpb(type4, "1R", _c);
			final DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type4, "1W", _c), _c);
			
			final DynamicPowerBreakup RC = AlgoUtils.dpb(type3, "1R", _c);
			final DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
			
			// With r equal to zero only the type1 branch is evaluated, so type2 is not queried;
			// otherwise a read costs the max of the type1 and type2 reads.
			final DynamicPowerBreakup RB = ArithUtils.compare(r, 0) == 0?
					AlgoUtils.dpb(type1, "1R", _c)
					:AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
			
			// RR is m + 1 copies of RB, e.g. m = 3 gives 4·RB.
			final DynamicPowerBreakup RR = AlgoUtils.mult(ArithUtils.add(m, 1), RB, _c);
			
			// Same r rule as RB, applied to the 1W breakups.
			final DynamicPowerBreakup WB1 = ArithUtils.compare(r, 0) == 0?
					AlgoUtils.dpb(type1, "1W", _c)
					:AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));
					
			// WB counts WB1 twice plus m−1 reads at RB; with m = 2 that is 2·WB1 + RB, and with m
			// = 1 only 2·WB1 remains.
			final DynamicPowerBreakup WB = AlgoUtils.add(
					AlgoUtils.mult(2, WB1, _c),
					AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c),
					_c);
			
			// A single read pays RS, RC and one RB.
			final DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
			
			final DynamicPowerBreakup g1W_G = AlgoUtils.add(
					AlgoUtils.add(
							AlgoUtils.add(RS, WS, _c),  // RS, then W
							RC, _c), 
					AlgoUtils.max(WC, WB), _c); // initial access cost followed by a max of writes 
			
			// Two reads take the max of 2·RB and RR, then add RS and RC twice each; since RR is
			// (m+1)·RB, m = 1 makes both sides 2·RB.
			final DynamicPowerBreakup g2R_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.max(AlgoUtils.mult(2, RB, _c), RR), AlgoUtils.mult(2, RS, _c), _c), AlgoUtils.mult(2, RC, _c), _c);
			// 1R1W is charged as the plain sum of the single-read and single-write totals.
			final DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);
			
			// Unlike 1W, two writes add both WC and twice WB instead of taking a max, on top of
			// two RS, one WS and one RC.
			final DynamicPowerBreakup g2W_G = AlgoUtils.add(
					AlgoUtils.add(
								AlgoUtils.add(
									AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c),
									RC, _c),	
								WC, _c),
					AlgoUtils.mult(2, WB, _c), _c);
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);

			// fill missing totals from the read and write parts
			for (final PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null? w : w == null? r : r.add(w, _c));
				}
			}
			// Stored only after every total is filled, so later callers get the complete model.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override public Latency getNonFloppedLatency() {
		// When r is zero, type2's slot takes a zero latency instead of type2's own, so type2
		// cannot raise the maximum.
		return AlgoUtils.max(
				type1.getLatency(), 
				ArithUtils.compare(r, 0) == 0? AlgoUtils.lat(0) : type2.getLatency(), type3.getLatency(), type4.getLatency());
	}
	
	
	@Override public String toString() {
		return "MM_2RW_RL_4p_DRAMA(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + 
				", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + 
				", type4=" + type4 + ", type4_n=" + type4_n + 
				", m=" + m + ", n=" + n + ", r=" + r + 
				", bP=" + bP + ", fP=" + fP + ", wP=" + wP + ", nP=" + nP + 
				", wPP=" + wPP + ", wPPP=" + wPPP + 
				", wPPPP=" + wPPPP + 
				", p=" + p +
				", mP=" + mP + 
				", numBanks=" + getNumBanks() + 
				", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}
	
	
	/**
	 * Stores the arguments as given, without checks; f, w and b go to the superclass, and _types
	 * is built last from the four macro/count pairs.
	 */
	public MM_2RW_RL_4p_DRAMA(final AlgoRunner _ar,
			final AlgoContext _ax, 
			final Frequency f, 
			final Words w, 
			final Bits b, 
			final BankCount m, 
			final BankCount n, 
			final BankCount r, 
			final Bits bP, 
			final Frequency fP, 
			final Words wP, 
			final BankCount nP, 
			final Words wPP, 
			final Words wPPP, 
			final Words wPPPP, 
			final Bits p, 
			final BankCount mP, 
			final NumBanks numBanks, 
			final MacroLike type1, int type1_n,
			final MacroLike type2, int type2_n,
			final MacroLike type3, int type3_n,
			final MacroLike type4, int type4_n
			) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.type3 = type3; this.type3_n = type3_n;
		this.type4 = type4; this.type4_n = type4_n;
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
		this.mP = mP;
		this.numBanks = numBanks;
		
		// The insertion order sets the order in which types() and toString list the groups.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
		_types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
		_types.put("type4", new Utils.Pair<Object, Integer>(type4, type4_n));
	}


	@Override public NumBanks getNumBanks() { return numBanks; }
}
