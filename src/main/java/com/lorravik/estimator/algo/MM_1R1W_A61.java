/*
 * Models a 1R1W macro from two sub-macro types: type1 in the BASE role and type2 in the role
 * "UNDEFINED". Dynamic power adds type1 read or write breakups to type2 breakups, with type2
 * writes counted twice. Latency is the sum of the two types' latencies. The power table is cached
 * in _dpRef, the hash of _types in _hashCodeRef, and equals compares only _types.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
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

public class MM_1R1W_A61 extends MM_1R1W_ABSTRACT implements MacroLike {

	private final MacroLike type1; public static final Roles type1_roles = new Roles("BASE");
	private final int type1_n;
	
	private final MacroLike type2; public static final Roles type2_roles = new Roles("UNDEFINED");
	private final int type2_n;
	
	/**
	 * n, bP, wP, wPP and p are stored only for toString and do not affect equality, power or
	 * latency.
	 */
	private final BankCount n; 
	
	private final Bits bP;
	private final Words wP;
	private final Words wPP;
	private final Bits p;
	
	private final NumBanks numBanks;
	private final Double gateCount;

	private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
	
	@Override
	public String getAlgo() { 
		return "1R1W_A61";
	}

	@Override
	public String getActualAlgo() { 
		return "1R1W_A61";
	}

	@Override
	public String toString() {
		return "MM_1R1W_A61(type1=" + type1 + ", type1_n=" + type1_n
				+ ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", n=" + n + ", bP=" + bP + ", wP=" + wP + ", wPP=" + wPP
				+ ", p=" + p + ", numBanks=" + getNumBanks() + ", gateCount="
				+ getGateCount() + ", _types=" + _types + ", _hashCodeRef="
				+ _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }
	
	
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		
		// Built once into a local variable and stored at the end, so later calls reuse the
		// finished table.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) { 
			mdyn = new MacroDynamicPower();
			
			CellCountBreakup _c = getCellCountBreakup();
			
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// type2 supplies the S terms and type1 the B terms; type2 writes count twice, so a
			// type2 write of 1 unit gives WS 2.
			DynamicPowerBreakup RS = AlgoUtils.dpb(type2, "1R", _c);
			DynamicPowerBreakup WS = AlgoUtils.mult(AlgoUtils.dpb(type2, "1W", _c), 2, _c);
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			
			// 1R is one read of each type: RS + RB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RS, RB, _c));
			// 1W is RS + WB + WS; with RS 1, WB 3 and WS 2 this is 6.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.add(RS, WB, _c), WS, _c));
			// 1R1W counts the type2 read twice: RS + RS + RB + WB + WS, for example 1+1+2+3+2 = 9
			// when RB is 2.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(
									AlgoUtils.add(
 										AlgoUtils.add(
 											AlgoUtils.add(RS, RS, _c),
 												RB, _c),
   														WB, _c),
    															WS, _c));
			
			// populate R + W
			for (PortCapability pc: mdyn.portCapSet()) {
				// A capability without a total takes read plus write, or whichever of the two is
				// non-null; if both are null it stays without a total.
				if (mdyn.getForTotal(pc) == null) {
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
	public NumBanks getNumBanks() {
		return numBanks;
	}



	@Override
	public Latency getNonFloppedLatency() {
		// Latencies add in series; for example, type1 at 2 and type2 at 1 give 3.
		return AlgoUtils.add(type1.getLatency(), type2.getLatency());
	}



	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds _dpRef to the superclass's references so the cached power table is included.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}


	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// Cached once from _types, which only the constructor fills, so the hash stays in step
		// with equals.
		if (hashCode == null) {
			hashCode = _types.hashCode(); // wouldn't recourse
			_hashCodeRef.set(hashCode);
		} 
		return hashCode;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		MM_1R1W_A61 other = (MM_1R1W_A61) obj;
		// Equality compares only the (macro, count) pairs in _types.
		return _types.equals(other._types);		
	}

	public MM_1R1W_A61(
			AlgoRunner _ar
			
			, AlgoContext _ax
			
			
			// objectives
			, Frequency f
			, Words w
			, Bits b
			, BankCount n
			
			, Bits bP
			, Words wP
			, Words wPP
			, Bits p
			
			, NumBanks numBanks
			, Double gateCount
				
			// types
			, MacroLike type1, int type1_n
			, MacroLike type2, int type2_n
			) {
		
		super(_ar, _ax, f, w, b);
		
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
			
		this.n = n;
		
		this.bP = bP;
		this.wP = wP;
		this.wPP = wPP;
		this.p = p;
		
			
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		
		// Keys are inserted in order type1 then type2, which sets the iteration order of types()
		// and toString.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
		
	}
	
	@Override
	public Double getGateCount() {
		return gateCount;
	}
}
