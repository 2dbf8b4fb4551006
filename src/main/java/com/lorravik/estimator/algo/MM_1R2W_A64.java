/*
 * Models a 1R2W macro built from three sub-macros: a base array (type1) and two single macros
 * (type2 and type3). The constructor stores each sub-macro with its count in an ordered map, and
 * hashCode, equals and types() all rely on that map. getMacroDynamicPower combines the read and
 * write power of the three parts into a total for each port capability. It caches the result in
 * _dpRef, which allRefsToCleanupBeforeReporting adds to the superclass list of references. Latency
 * without flops is the largest latency of the three parts.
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

public class MM_1R2W_A64 extends MM_1R2W_ABSTRACT implements MacroLike {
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
	private final NumBanks numBanks;	
	private final Double gateCount;
	/**
	 * Maps the keys "type1" to "type3" to (sub-macro, count) pairs; LinkedHashMap keeps that
	 * insertion order for iteration and toString.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	
	public String getAlgo() {
		return "1R2W_A64";
	}
	public String getActualAlgo() {
		return "1R2W_A64";
	}
	
	/**
	 * Adds the dynamic power cache to the references the superclass already lists for cleanup
	 * before reporting.
	 */
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() { 
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;			
	}
	
	 /**
	  * Holds the hash lazily: the first hashCode call computes it from _types and later calls
	  * reuse the stored value.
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
		 MM_1R2W_A64 other = (MM_1R2W_A64) obj;
		 return _types.equals(other._types);
	 }
	
	
	public MM_1R2W_A64(final AlgoRunner _ar, final AlgoContext _ax, 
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
		// The map is built after every field is set, so equal sub-macros with equal counts give
		// equal maps.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object,Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object,Integer>(type2, type2_n));
		_types.put("type3", new Utils.Pair<Object,Integer>(type3, type3_n));
	}
	
	
	
	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		// Returns the map itself, not a copy.
		return _types;
	}
	
	
	
	
	

	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if( mdyn == null) {			
			mdyn = new MacroDynamicPower();		
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// RS and WS come from type2 and RC and WC from type3, each doubled, while RB and WB
			// take type1 once.
			DynamicPowerBreakup RS = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1R", _c), _c);
			DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);
	
			DynamicPowerBreakup RC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1R", _c), _c);
			DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
			

			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			
			DynamicPowerBreakup g1R = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
			// If every dpb is 1, add is a sum and mult is scaling, then g1R = 2+2+1 = 5 and g1W =
			// RS+RC+WB+2·WS+WC = 2+2+1+4+2 = 11, so g2W = 22.
			DynamicPowerBreakup g1W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RC, _c), WB, _c), AlgoUtils.mult(2, WS, _c), _c), WC, _c);
			DynamicPowerBreakup g2W = AlgoUtils.mult(2, g1W, _c);
			
			// A lone write uses ng1W, which counts WS once and leaves out WC, so in the same
			// example 1W is 2+2+2+1 = 7, and 2W adds the full g1W to reach 18.
			DynamicPowerBreakup ng1W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RC, _c), WS, _c), WB, _c);
			DynamicPowerBreakup ng2W = AlgoUtils.add(ng1W, g1W, _c);
			
			
		

			// Totals in the example are 1R 5, 1W 7, 1R1W 5+11 = 16, 2W 18 and 1R2W 5+22 = 27.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"),  g1R);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),  ng1W);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(g1R, g1W, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), ng2W);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(g1R, g2W, _c));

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
		// Takes the largest of the three sub-macro latencies rather than their sum.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());		
	}
	
	
	@Override
	public String toString() {
		return "MM_1R2W_A64(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p
				+ ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
				+ _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}
	@Override
	public NumBanks getNumBanks() {return numBanks;}
	@Override
	public Double getGateCount() {return gateCount;}
	
}
