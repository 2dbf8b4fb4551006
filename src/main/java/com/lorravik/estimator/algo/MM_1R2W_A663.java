/*
 * Models a 1R2W macro built from a base array (type1) and two further macros (type2 and type3),
 * and also keeps a bPP value. getMacroDynamicPower records separate read and write parts for each
 * port capability. A closing loop then derives each total from those parts, and the result is
 * cached in _dpRef. Equality and hashing use only the ordered type map, and latency is the largest
 * of the three parts.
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

public class MM_1R2W_A663 extends MM_1R2W_ABSTRACT implements MacroLike {
	private final MacroArray<MacroLike> type1; 
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final com.lorravik.estimator.common.MacroLike type2; 
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");
	private final com.lorravik.estimator.common.MacroLike type3; 
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	private final BankCount n;
	private final WordsArray ws;	
	private final Bits bP;	
	private final Bits p;	
	private final Words wP;	
	/**
	 * Shown only by toString; it is not in _types, so it does not affect equals or hashCode.
	 */
	private final Bits bPP;	
	private final NumBanks numBanks;	
	private final Double gateCount;
	/**
	 * Maps the keys "type1" to "type3" to (sub-macro, count) pairs in insertion order, as the
	 * basis for hashCode, equals and types().
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	
	public String getAlgo() {
		return "1R2W_A663";
	}
	public String getActualAlgo() {
		return "1R2W_A663";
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
	  * Holds the hash lazily: the first call computes it from _types and later calls reuse the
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
		 MM_1R2W_A663 other = (MM_1R2W_A663) obj;
		 return _types.equals(other._types);
	 }
	
	
	public MM_1R2W_A663(final AlgoRunner _ar, final AlgoContext _ax, 
			final Frequency f, final Words w, final Bits b, final BankCount n,
			final WordsArray ws, final Bits bP, final Bits p, final Words wP, final Bits bPP,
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
		this.bPP= bPP;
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
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// type3 is charged one read on every access and three writes on a write; type2 is
			// charged one read and two writes, and type1 one read and one write.
			DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);			
			DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", _c), _c);
	
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);
		
			
			DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
			// If every dpb is 1, add is a sum and mult is scaling, then g1R_G = 1+1+1 = 3 and
			// g1W_G = RS+WS+RC+WC+WB = 1+3+1+2+1 = 8, so g2W_G = 16.
			DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
			DynamicPowerBreakup g2W_G = AlgoUtils.mult(2, g1W_G, _c);		
			
			
			// Only read and write parts are set here, with an explicit null on the unused side,
			// such as the write part of 1R or the read part of 2W; the loop below then falls back
			// to the non-null side.
			mdyn = mdyn.addForRead( PortCapability.portCap("1R"),  g1R_G);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"),  null);
			mdyn = mdyn.addForRead(	PortCapability.portCap("1W"),  null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"),  g1W_G);	
			mdyn = mdyn.addForRead(	PortCapability.portCap("2W"),  null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"),  g2W_G);
			mdyn = mdyn.addForRead( PortCapability.portCap("1R1W"), g1R_G);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), g1W_G);
			mdyn = mdyn.addForRead( PortCapability.portCap("1R2W"), g1R_G);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), g2W_G);		
			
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

	/**
	 * Takes the largest of the three sub-macro latencies rather than their sum.
	 */
	public Latency getNonFloppedLatency() {
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());		
	}
	
	@Override
	public String toString() {
		return "MM_1R2W_A663(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p
				+ ", wP=" + wP + ", bPP=" + bPP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
				+ _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}
	@Override
	public NumBanks getNumBanks() {return numBanks;}
	@Override
	public Double getGateCount() {return gateCount;}
	
}
