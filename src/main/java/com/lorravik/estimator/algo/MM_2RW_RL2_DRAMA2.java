/*
 * Builds a composite macro from three sub-macros with counts and works out its per-port dynamic
 * power and latency from their figures. Construction stores the sizing values and places the three
 * (macro, count) pairs into an ordered map, which is the sole basis for equals, hashCode and
 * types(). getMacroDynamicPower builds totals for NOOP, 1R, 1W, 1R1W, 2R and 2W from type3 and
 * base read/write breakups. It stores the result once in an atomic reference that is also exposed
 * through the cleanup list. A zero r keeps type2 out of both the power and latency results.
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

public class MM_2RW_RL2_DRAMA2 extends MM_2RW_ABSTRACT implements MacroLike {
	/**
	 * Role constants are static; type1 carries BASE, while type2 and type3 carry UNDEFINED.
	 */
	private final MacroLike type1; private final int type1_n; public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2; private final int type2_n; public static final Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike type3; private final int type3_n; public static final Roles type3_roles = new Roles("UNDEFINED");
	/**
	 * m sets the multipliers m+1 and m-1 in the power formulas.
	 */
	private final BankCount m;
	/**
	 * wb, bP, fP, wP, n, wp, wr, wPP, p and mP are stored and printed by toString, and no other
	 * code here reads them.
	 */
	private final Words wb;
	private final Bits bP;
	private final Frequency fP;
	private final Words wP;
	private final BankCount n;
	private final Words wp;
	private final Words wr;
	/**
	 * A zero r excludes type2 from power and latency.
	 */
	private final BankCount r;
	private final Words wPP;
	private final Bits p;
	private final BankCount mP;
	private final NumBanks numBanks;
	@Override
	public String getAlgo(){
		return "2RW_RL2_DRAMA2";
	}
	@Override
	public String getActualAlgo(){
		return "2RW_RL2_DRAMA2";
	}
	
	@Override 
	public List<AtomicReference<?>>allRefsToCleanupBeforeReporting(){
		// Takes the superclass's references and appends this class's power cache.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode() {
		// The hash comes from the (macro, count) map and is cached after the first call.
		Integer hashCode = _hashCodeRef.get();
		if(hashCode == null) {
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
		MM_2RW_RL2_DRAMA2 other = (MM_2RW_RL2_DRAMA2) obj;
		// Sizing fields such as m, r and wb are ignored, so two instances with the same sub-macros
		// and counts are equal.
		return _types.equals(other._types);
	}
	
	public MM_2RW_RL2_DRAMA2(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b,
			BankCount m, Words wb, Bits bP, Frequency fP, Words wP, BankCount n, 
			Words wp, Words wr, BankCount r, Words wPP, Bits p, BankCount mP,
			NumBanks numBanks, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.type3 = type3; this.type3_n = type3_n;
		this.m = m;
		this.wb = wb;
		this.bP = bP;
		this.fP = fP;
		this.wP = wP;
		this.n = n;
		this.wp = wp;
		this.wr = wr;
		this.r = r;
		this.wPP = wPP;
		this.p = p;
		this.mP = mP;
		this.numBanks = numBanks;
		// With fixed keys, equality depends only on the three (macro, count) pairs.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
		_types.put("type2", new Utils.Pair<>(type2, type2_n));
		_types.put("type3", new Utils.Pair<>(type3, type3_n));
	}
	
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types; 

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}
	
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			// NOOP receives a breakup made from the cell count breakup only.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// RSC is a single type3 read, and WSC doubles a type3 write.
			DynamicPowerBreakup RSC = AlgoUtils.dpb(type3, "1R", _c);
			DynamicPowerBreakup WSC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
			
			DynamicPowerBreakup RB;
			// A zero r uses type1 reads only; otherwise the larger of type1 and type2 is used.
			if (ArithUtils.compare(r, 0).intValue() == 0) {
				RB = AlgoUtils.dpb(type1, "1R", _c);
			} else {
				RB = AlgoUtils.max(
						AlgoUtils.dpb(type1, "1R", _c),
						AlgoUtils.dpb(type2, "1R", _c));
			}
			// With m=2, RR is 3×RB.
			DynamicPowerBreakup RR = AlgoUtils.mult(ArithUtils.add(m, 1), RB, _c);
			
			DynamicPowerBreakup	WB;
			if (ArithUtils.compare(r, 0).intValue() == 0) {
				DynamicPowerBreakup WB1 = AlgoUtils.dpb(type1, "1W", _c);
				// For m=2, WB is 2×WB1 + 1×RB; m=1 drops the read term.
				WB = AlgoUtils.add(AlgoUtils.mult(2, WB1, _c), AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c), _c);
			} else {
				DynamicPowerBreakup WB1 = AlgoUtils.max(
							AlgoUtils.dpb(type1, "1W", _c),
							AlgoUtils.dpb(type2, "1W", _c)
						);
				WB = AlgoUtils.add(
						AlgoUtils.mult(2, WB1, _c), 
						AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c), 
						_c);
			}
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RSC, RB, _c));
			// 1W adds RSC to the larger of WSC and WB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(RSC, AlgoUtils.max(WSC, WB), _c));
			// 1R1W adds two RSC and RB to max(WSC, WB).
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), 
				AlgoUtils.add(
							AlgoUtils.add(
									AlgoUtils.mult(2, RSC, _c),
									RB, _c),
								AlgoUtils.max(WSC, WB), _c));
			// 2R takes max(2×RB, RR) on top of two RSC; with m=2 that is 2×RB against 3×RB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), 
				AlgoUtils.add(
							AlgoUtils.mult(2, RSC, _c),
							AlgoUtils.max(
									AlgoUtils.mult(2, RB, _c),
									RR), _c));
			// 2W adds 2×RSC, WSC and 2×WB with no max.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), 
				AlgoUtils.add(
							AlgoUtils.add(
									AlgoUtils.mult(2, RSC, _c),
									WSC, _c),
								AlgoUtils.mult(2, WB, _c), _c)); 
			// fill in missing totals from the read and write parts
			for(PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					// The local r here is the read breakup, shadowing the field r.
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					// A null side falls back to the other; two nulls give a null total.
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			// The cache is set only once the whole map is built.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	@Override
	public Latency getNonFloppedLatency() {
		// The latency is the largest of the three, with lat(0) in type2's place when r is zero.
		return AlgoUtils.max(
			type1.getLatency(), 
			ArithUtils.compare(r, 0).intValue() == 0 ? AlgoUtils.lat(0) : type2.getLatency(),
			type3.getLatency());
	}
	
	@Override
	public String toString() {
		return "MM_2RW_RL2_DRAMA2(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n + ", m=" + m + ", wb=" + wb + ", bP=" + bP + ", fP=" + fP
				+ ", wP=" + wP + ", n=" + n + ", wp=" + wp + ", wr=" + wr + ", r=" + r + ", wPP=" + wPP + ", p=" + p
				+ ", mP=" + mP + ", numBanks=" + getNumBanks() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef
				+ ", _dpRef=" + _dpRef + ")";
	}
	@Override
	public NumBanks getNumBanks() {
		return numBanks;
	}
	
	
}
