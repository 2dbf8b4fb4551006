/*
 * Models a 1R2W macro built from two base sub-macros (the type1 array and type2, both with role
 * BASE) and a third macro, type3. The ordered type map built in the constructor is the only input
 * to hashCode and equals. getMacroDynamicPower charges reads and writes with the larger of the two
 * base costs plus the type3 costs, and sets a total for each port capability. It caches the result
 * in _dpRef, which allRefsToCleanupBeforeReporting adds to the superclass list. Latency adds
 * type3's latency to that of the slower base.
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

public class MM_1R2W_A65 extends MM_1R2W_ABSTRACT implements MacroLike {
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final com.lorravik.estimator.common.MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE");
	private final com.lorravik.estimator.common.MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	private final BankCount n;
	private final WordsArray ws;	
	private final Bits bP;	
	private final Bits p;	
	private final Words wP;	
	private final NumBanks numBanks;	
	private final Double gateCount;
	/**
	 * Maps the keys "type1" to "type3" to (sub-macro, count) pairs in insertion order; types()
	 * returns this map and equality depends on it.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	
	public String getAlgo() {
		return "1R2W_A65";
	}
	public String getActualAlgo() {
		return "1R2W_A65";
	}
	
	/**
	 * Adds the dynamic power cache to the references the superclass lists for cleanup before
	 * reporting.
	 */
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() { 
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;			
	}
	
	 /**
	  * Holds the hash lazily: the first call computes it from _types and later calls return the
	  * stored value.
	  */
	 private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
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
	 public boolean equals(Object obj) {	
		 if (this == obj)
			 return true;
		 if (obj == null)
			 return false;
		 if (getClass() != obj.getClass())
			 return false;
		 MM_1R2W_A65 other = (MM_1R2W_A65) obj;
		 return _types.equals(other._types);
	 }
	
	
	public MM_1R2W_A65(final AlgoRunner _ar, final AlgoContext _ax, 
			final Frequency f, final Words w, final Bits b, final BankCount n,
			final WordsArray ws, final Bits bP, final Bits p, final Words wP,
			final NumBanks numBanks, final Double gateCount, final MacroArray<MacroLike> type1, final int type1_n, final com.lorravik.estimator.common.MacroLike type2, final int type2_n, final com.lorravik.estimator.common.MacroLike type3, final int type3_n) {
		super(_ar,_ax,f,w,b);
		this.type1= type1;
		this.type1_n= type1_n;
		this.type2= type2;
		this.type2_n= type2_n;
		this.type3= type3;
		this.type3_n= type3_n;
		this.n= n;
		this.ws= ws;
		this.bP= bP;
		this.p= p;
		this.wP= wP;
		this.numBanks= numBanks;
		this.gateCount= gateCount;
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object,Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object,Integer>(type2, type2_n));
		_types.put("type3", new Utils.Pair<Object,Integer>(type3, type3_n));
	}
	
	
	
	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}
	
	
	
	
	

	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	/**
	 * Builds the breakdown on the first call, stores it in _dpRef and returns the stored object on
	 * later calls.
	 */
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if( mdyn == null) {			
			mdyn = new MacroDynamicPower();		
			// Every breakdown below is created and combined against this one cell count breakup.
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// type3 is charged one read on both the read path and the write path, and two writes
			// on the write path.
			DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);		
			DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
			// Only the larger of the two base costs counts, for reads and for writes separately,
			// through AlgoUtils.max.
			DynamicPowerBreakup RB = AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
			DynamicPowerBreakup WB = AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));		
			
			DynamicPowerBreakup t1R = AlgoUtils.add(RS, RB, _c);
			// If every dpb is 1, add is a sum and mult is scaling, then t1R = 1+1 = 2 and t1W =
			// RS+WS+WB = 1+2+1 = 4, so each write also pays a type3 read.
			DynamicPowerBreakup t1W = AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c);
	
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"),  t1R);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),  t1W);			
			// In the same example 2W is 8, 1R1W is 2+4 = 6 and 1R2W is 2+8 = 10.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, t1W, _c));
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(t1R, t1W, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(t1R, AlgoUtils.mult(2, t1W, _c), _c));
		
			// derive missing totals from the read and write parts
			for(PortCapability pc : mdyn.portCapSet()) {
				if( mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
				    DynamicPowerBreakup w = mdyn.getForWrite(pc);
				    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
				}									
		    }			
			_dpRef.set(mdyn);
		}
		return mdyn;
	}



	public Latency getNonFloppedLatency() {
		// Adds latencies rather than taking their maximum: if add is a sum, bases of 2 and 3 with
		// a type3 latency of 1 give 4.
		return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()), type3.getLatency());		
	}
	
	
	@Override
	public String toString() {
		// Prints every field, the type map and both cache references.
		return "MM_1R2W_A65(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p
				+ ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
				+ _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}
	@Override
	public NumBanks getNumBanks() {return numBanks;}
	@Override
	public Double getGateCount() {return gateCount;}
	
}
