/*
 * Models a composite macro built from three sub-macros, each paired with a count, and derives its
 * per-port dynamic power and its latency from theirs. The constructor stores the sizing parameters
 * and packs the three (macro, count) pairs into an ordered map, and that map alone drives
 * equality, hashing and types(). getMacroDynamicPower combines the sub-macros' read and write
 * breakups into totals for the NOOP, 1R, 1W, 1R1W, 2R and 2W port capabilities. It caches the
 * result in an atomic reference that is also added to the superclass's cleanup list. Whether r is
 * zero decides if type2 counts in both power and latency.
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

public class MM_2RW_RL2_DRAMA extends MM_2RW_ABSTRACT implements MacroLike {
	/**
	 * type1 is tagged with the role BASE and the other two with UNDEFINED; the role objects are
	 * static, so they can be read without an instance.
	 */
	private final MacroLike type1; private final int type1_n; public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2; private final int type2_n; public static final Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike type3; private final int type3_n; public static final Roles type3_roles = new Roles("UNDEFINED");
	/**
	 * m scales the power formulas, through the (m+1) and (m-1) multipliers.
	 */
	private final BankCount m;
	private final BankCount n;
	/**
	 * Compared against zero to decide whether type2 contributes to power and latency.
	 */
	private final BankCount r;
	/**
	 * This field and those after it, except numBanks, are only stored and printed by toString
	 * within this class.
	 */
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
	@Override
	public String getAlgo(){
		return "2RW_RL2_DRAMA";
	}
	@Override
	public String getActualAlgo(){
		return "2RW_RL2_DRAMA";
	}
	
	@Override 
	public List<AtomicReference<?>>allRefsToCleanupBeforeReporting(){
		// Starts from the superclass's references and appends the power cache.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode() {
		// Computed lazily and cached; two threads racing here both derive the same value from the
		// final map, so either stored result is correct.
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
		MM_2RW_RL2_DRAMA other = (MM_2RW_RL2_DRAMA) obj;
		// Only the three (macro, count) pairs are compared, so instances that differ only in m, r
		// or the other sizing fields are equal.
		return _types.equals(other._types);
	}
	
	public MM_2RW_RL2_DRAMA(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b,
			BankCount m, BankCount n, BankCount r, Bits bP, Frequency fP, 
			Words wP, BankCount nP, Words wPP, Words wPPP, Words wPPPP, Bits p, BankCount mP, 
			NumBanks numBanks, 
			MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n
			) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.type3 = type3; this.type3_n = type3_n;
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
		// The keys are fixed strings, so equality and the hash reduce to matching the three
		// (macro, count) pairs.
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
			// NOOP gets a breakup built from the cell count breakup alone, with no sub-macro term.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// RSC is one type3 read; WSC is two type3 writes.
			DynamicPowerBreakup RSC = AlgoUtils.dpb(type3, "1R", _c);
			DynamicPowerBreakup WSC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
			
			DynamicPowerBreakup RB;
			// When r is zero, type2 is never consulted; otherwise the larger of the type1 and
			// type2 reads is used.
			if (ArithUtils.compare(r, 0).intValue() == 0) {
				RB = AlgoUtils.dpb(type1, "1R", _c);
			} else {
				RB = AlgoUtils.max(
						AlgoUtils.dpb(type1, "1R", _c),
						AlgoUtils.dpb(type2, "1R", _c));
			}
			// RR charges m+1 base reads; for example, m=3 gives 4×RB.
			DynamicPowerBreakup RR = AlgoUtils.mult(ArithUtils.add(m, 1), RB, _c);
			
			DynamicPowerBreakup	WB;
			if (ArithUtils.compare(r, 0).intValue() == 0) {
				DynamicPowerBreakup WB1 = AlgoUtils.dpb(type1, "1W", _c);
				// WB is two base writes plus m-1 base reads; m=3 gives 2×WB1 + 2×RB, and m=1
				// leaves only the writes.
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
			// A single write pays RSC plus whichever is larger, WSC or WB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(RSC, AlgoUtils.max(WSC, WB), _c));
			// 1R1W charges two RSC and one RB, plus the larger of WSC and WB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), 
				AlgoUtils.add(
							AlgoUtils.add(
									AlgoUtils.mult(2, RSC, _c),
									RB, _c),
								AlgoUtils.max(WSC, WB), _c));
			// 2R charges two RSC plus the larger of 2×RB and RR; with m=3 this compares 2×RB
			// against 4×RB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), 
				AlgoUtils.add(
							AlgoUtils.mult(2, RSC, _c),
							AlgoUtils.max(
									AlgoUtils.mult(2, RB, _c),
									RR), _c));
			// Unlike 1W, 2W takes no max: it sums 2×RSC, WSC and 2×WB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), 
				AlgoUtils.add(
							AlgoUtils.add(
									AlgoUtils.mult(2, RSC, _c),
									WSC, _c),
								AlgoUtils.mult(2, WB, _c), _c)); 
			// fill in missing totals from the read and write parts
			for(PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					// This local r shadows the field r and holds the read breakup.
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					// If one side is null, the other is used alone; if both are null, the total is
					// null.
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			// The result is cached only after every capability is filled in.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	@Override
	public Latency getNonFloppedLatency() {
		// When r is zero, lat(0) stands in for type2, so only type1 and type3 can set the maximum.
		return AlgoUtils.max(
			type1.getLatency(), 
			ArithUtils.compare(r, 0).intValue() == 0 ? AlgoUtils.lat(0) : type2.getLatency(),
			type3.getLatency());
	}
	
	@Override
	public String toString() {
		// Prints the cache references as well as every parameter.
		return "MM_2RW_RL2_DRAMA(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n + ", m=" + m + ", n=" + n + ", r=" + r + ", bP=" + bP
				+ ", fP=" + fP + ", wP=" + wP + ", nP=" + nP + ", wPP=" + wPP + ", wPPP=" + wPPP + ", wPPPP=" + wPPPP
				+ ", p=" + p + ", mP=" + mP + ", numBanks=" + getNumBanks() + ", _types=" + _types + ", _hashCodeRef="
				+ _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}
	@Override
	public NumBanks getNumBanks() {
		return numBanks;
	}
}
