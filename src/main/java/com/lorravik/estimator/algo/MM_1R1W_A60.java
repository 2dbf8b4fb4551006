/*
 * Models a 1R1W macro from three sub-macro types: type1 is a MacroArray, type2 has roles BASE and
 * SPARE, and type3 has role MT. For both power and latency, the bank side takes the larger of
 * type1 and type2, and type3 costs are added on top. The power table is built lazily and cached in
 * _dpRef, the hash in _hashCodeRef, and equality depends only on _types.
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

public class MM_1R1W_A60 extends MM_1R1W_ABSTRACT implements MacroLike {

	private final MacroArray<MacroLike> type1; public static final Roles type1_roles = new Roles("BASE");
	private final int type1_n;
	
	private final MacroLike type2; public static final Roles type2_roles = new Roles("BASE", "SPARE");
	private final int type2_n;
	
	private final MacroLike type3; public static final Roles type3_roles = new Roles("MT");
	private final int type3_n;
	
	/**
	 * n, ws, bP, p and wP are stored only for toString; they do not affect equality, power or
	 * latency.
	 */
	private final BankCount n; 
	private final WordsArray ws; 
	
	private final Bits bP;
	private final Bits p;
	private final Words wP;
	
	private final NumBanks numBanks;
	private final Double gateCount;
	
	private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;

	
	@Override
	public String getAlgo() { 
		return "1R1W_A60";
	}

	@Override
	public String getActualAlgo() { 
		return "1R1W_A60";
	}


	@Override
	public String toString() {
		return "MM_1R1W_A60(type1=" + type1 + ", type1_n=" + type1_n
				+ ", type2=" + type2 + ", type2_n=" + type2_n + ", type3="
				+ type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws
				+ ", bP=" + bP + ", p=" + p + ", wP=" + wP + ", numBanks="
				+ getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
				+ ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef
				+ ")";
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }
	
	
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		
		// The table is built once into a local and stored at the end; every later call returns the
		// stored table.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) { 
			mdyn = new MacroDynamicPower();
			
			CellCountBreakup _c = getCellCountBreakup();
			
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// type3 supplies the S terms, and its writes count twice, so a type3 write breakup of
			// 1 unit gives WS 2.
			DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
			DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
			
			// RB and WB take the larger of type1 and type2 for each operation rather than their
			// sum; for example, a type1 read of 3 and a type2 read of 2 give RB 3.
			DynamicPowerBreakup RB = 
					AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
			DynamicPowerBreakup WB = AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RS, RB, _c));
			// 1W is RS + WB + WS; with RS 1, WB 4 and WS 2 this is 7.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.add(RS, WB, _c), WS, _c));
			// 1R1W counts the type3 read twice: RS + RS + RB + WB + WS, for example 1+1+3+4+2 =
			// 11.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(
									AlgoUtils.add(
 										AlgoUtils.add(
 											AlgoUtils.add(RS, RS, _c),
 												RB, _c),
   														WB, _c),
    															WS, _c));
			
			// populate R + W
			for (PortCapability pc: mdyn.portCapSet()) {
				// A capability without a total takes read plus write, or whichever of the two
				// exists; if both are missing it stays without a total.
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
		// Larger of the type1 and type2 latencies plus the type3 latency; for example, 2 and 3
		// with type3 at 1 gives 4.
		return AlgoUtils.add(AlgoUtils.max(
				type1.getLatency(), type2.getLatency()),
				type3.getLatency());
	}



	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds _dpRef to the superclass's references so the cached power table is covered.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}


	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// The hash of _types is computed once; the constructor is the only code here that fills
		// _types.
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
		MM_1R1W_A60 other = (MM_1R1W_A60) obj;
		// Equality compares only the (macro, count) pairs in _types, not the bit, word or bank
		// fields.
		return _types.equals(other._types);		
	}



	public MM_1R1W_A60(
			AlgoRunner _ar
			
			, AlgoContext _ax
			
			// objectives
			, Frequency f
			, Words w
			, Bits b
			, BankCount n
			, WordsArray ws
			
			, Bits bP
			, Bits p
			
			, Words wP
			
			, NumBanks numBanks
			, Double gateCount
				
			// types
			, MacroArray<MacroLike> type1, int type1_n
			, MacroLike type2, int type2_n
			, MacroLike type3, int type3_n
			) {
		
		super(_ar, _ax, f, w, b);
		
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.type3 = type3; this.type3_n = type3_n;		
			
		this.n = n;
		this.ws = ws;
		
		this.bP = bP;
		this.p = p;
		
		this.wP = wP;
		
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		
		// Keys are inserted in order type1 to type3, which sets the iteration order of types() and
		// toString.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
		_types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));		
	}
	
	@Override
	public Double getGateCount() {
		return gateCount;
	}}
