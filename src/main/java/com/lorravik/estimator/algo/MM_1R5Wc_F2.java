/*
 * Estimates dynamic power per port capability and latency for a composite macro made of BASE, TAG
 * and MT dependency macros. The constructor stores those dependencies with their counts in an
 * ordered map that is the only input to equals and hashCode. getMacroDynamicPower derives a
 * single-write and a single-read cost from the dependencies' 1R and 1W figures and combines them
 * into capabilities from 1W to 1R5W. It keeps the finished table in _dpRef, which
 * allRefsToCleanupBeforeReporting lists so it can be reset.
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

public class MM_1R5Wc_F2 extends MM_1R5Wc_ABSTRACT implements MacroLike  {

	//TYPE DEPENDENCIES		
	//TYPE BASE
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE"); 
	//TYPE TAG
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("TAG"); 
	//TYPE MT
	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("MT"); 
	
	/**
	 * Used in both power formulas as n + 5, the number of TAG and MT reads charged per operation;
	 * the remaining Bits, Words and BankCount fields are only stored and printed.
	 */
	private final BankCount n /*x*/;
	private final Bits bP /*B*/;
	private final Bits p /*x'*/;
	private final Words wP /*z*/;
	private final BankCount m;
	private final Bits bv /*bV*/;
	private final NumBanks numBanks;
	private final Double gateCount;
	
	/**
	 * Ordered map from type1, type2 and type3 to each dependency and its count, compared by equals
	 * and hashed by hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
	/**
	 * Lazily filled hash of _types, computed on the first hashCode call and reused afterwards.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Holds the power table after its first computation, so the formulas run once per instance
	 * until the reference is cleared.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	@Override
	public String getAlgo(){
		return "1R5Wc_F2";
	}
	@Override
	public String getActualAlgo(){
		return "1R5Wc_F2";
	}
	/**
	 * Returns a new list holding the parent's references plus _dpRef, leaving the parent's list
	 * untouched.
	 */
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting(){
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if(hashCode==null){
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;	
	}
	/**
	 * Equality ignores n, bP, p, wP, m, bv, numBanks and gateCount; only the dependency macros and
	 * their counts in _types decide it.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if ((getClass() != obj.getClass()))
			return false;
		MM_1R5Wc_F2 other = (MM_1R5Wc_F2) obj;
		return _types.equals(other._types);
	}

	public MM_1R5Wc_F2(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Bits bP, Bits p, Words wP, BankCount m, Bits bv, NumBanks numBanks,
			Double gateCount, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
		super(_ar,_ax,f,w,b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.n = n;
		this.bP = bP;
		this.p = p;
		this.wP = wP;
		this.m = m;
		this.bv = bv;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1",new Utils.Pair<Object,Integer>(type1,type1_n));
		this._types.put("type2",new Utils.Pair<Object,Integer>(type2,type2_n));
		this._types.put("type3",new Utils.Pair<Object,Integer>(type3,type3_n));
	}	

	@Override
	public LinkedHashMap<String, Utils.Pair<Object,Integer>> types() {
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		// Builds the table only when nothing is cached; the finished table is stored once all
		// capabilities are filled.
		if(mdyn==null){
			mdyn = new MacroDynamicPower();
			// All breakups below share this cell count breakup.
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1,"1R",_c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(this.type1,"1W",_c);
			DynamicPowerBreakup RT = AlgoUtils.dpb(this.type2,"1R",_c);
			DynamicPowerBreakup WT = AlgoUtils.dpb(this.type2,"1W",_c);
			DynamicPowerBreakup RV = AlgoUtils.dpb(this.type3,"1R",_c);
			// WV here is a single MT write, so each operation pays for one MT write.
			DynamicPowerBreakup WV = AlgoUtils.dpb(this.type3,"1W",_c);
			// Single-write cost: (n + 5) MT reads, one BASE write, one TAG write and one MT write;
			// with n = 2 that is 7 RV + WB + WT + WV.
			DynamicPowerBreakup p1W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(ArithUtils.add(n,5),RV,_c),WB,_c),WT,_c),WV,_c);
			// Single-read cost: (n + 5) TAG reads, (n + 5) MT reads, one BASE read and one MT
			// write; with n = 2 that is 7 RT + 7 RV + RB + WV.
			DynamicPowerBreakup p1R = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(ArithUtils.add(n,5),RT,_c),AlgoUtils.mult(ArithUtils.add(n,5),RV,_c),_c),RB,_c),WV,_c);
			// Each addForTotal call returns the table to keep using, so mdyn is reassigned every
			// time.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), p1W);
			// Pure-write capabilities scale linearly, so 4W costs 4 × p1W.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2,p1W,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3,p1W,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4,p1W,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("5W"), AlgoUtils.mult(5,p1W,_c));
			// Mixed capabilities charge one read plus k writes; 1R5W costs 5 × p1W + p1R.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.mult(1,p1W,_c),p1R,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(AlgoUtils.mult(2,p1W,_c),p1R,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.mult(3,p1W,_c),p1R,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(AlgoUtils.mult(4,p1W,_c),p1R,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R5W"), AlgoUtils.add(AlgoUtils.mult(5,p1W,_c),p1R,_c));
			//copy read/write parts to total if total part is missing
			for(PortCapability pc : mdyn.portCapSet()){
				// A capability lacking a total takes its read part, its write part or their sum,
				// whichever exists; with neither, the total is set to null.
				if(mdyn.getForTotal(pc)==null){
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r==null?w:(w==null?r:r.add(w,_c)));
				}
			}
			// Stored only after the fill loop, so the cached table already holds totals for every
			// capability.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	
	/**
	 * BASE latency plus the longer of TAG and MT; for latencies 4, 2 and 1 that is 4 + max(2, 1) =
	 * 6.
	 */
	@Override
	public Latency getNonFloppedLatency(){
		return AlgoUtils.add(this.type1.getLatency(),AlgoUtils.max(this.type2.getLatency(),this.type3.getLatency()));
	}
	/**
	 * Includes the cache references, whose printed form shows whether the hash and power table
	 * have been computed yet.
	 */
	@Override
	public String toString() {
		return "MM_1R5Wc_F2(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", bP=" + bP + ", p=" + p + ", wP=" + wP
				+ ", m=" + m + ", bv=" + bv + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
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
