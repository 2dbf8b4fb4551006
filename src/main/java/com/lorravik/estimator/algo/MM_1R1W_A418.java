/*
 * Models a 1R1W macro built from seven sub-macro types, each held with a count. Dynamic power
 * comes from types 1 to 3 and latency from types 1 to 4. getMacroDynamicPower combines the
 * per-operation breakups into totals for 1R, 1W and 1R1W and caches the table in _dpRef, and
 * hashCode caches in _hashCodeRef. Equality rests only on the _types map, which is filled once in
 * the constructor.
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

public class MM_1R1W_A418 extends MM_1R1W_ABSTRACT implements MacroLike {

	/**
	 * Each typeN is paired with typeN_n in _types. Types 5 to 7 reach only _types and toString, so
	 * they affect equality and printing but not power or latency.
	 */
	private final MacroLike type1; public static final Roles type1_roles = new Roles("BASE");
	private final int type1_n;
	
	private final MacroLike type2; public static final Roles type2_roles = new Roles("UNDEFINED");
	private final int type2_n;
	
	private final MacroLike type3; public static final Roles type3_roles = new Roles("UNDEFINED");
	private final int type3_n;
	
	private final MacroLike type4; public static final Roles type4_roles = new Roles("UNDEFINED");
	private final int type4_n;
	
	private final MacroLike type5; public static final Roles type5_roles = new Roles("UNDEFINED");
	private final int type5_n;
	
	private final MacroLike type6; public static final Roles type6_roles = new Roles("UNDEFINED");
	private final int type6_n;
	
	private final MacroLike type7; public static final Roles type7_roles = new Roles("UNDEFINED");
	private final int type7_n;
	
	private final BankCount n; 
	

	/**
	 * n, y through s, and q are stored only for toString and play no part in equals, hashCode,
	 * power or latency.
	 */
	private final Bits y;
	private final Bits yP;
	private final Bits bP;
	private final Bits p;
	private final Bits r;
	private final Bits l;
	private final Bits s;
	
	private final Words q; 
	
	private final NumBanks numBanks;
	private final Double gateCount;

	/**
	 * Maps "type1" to "type7" to (macro, count) pairs; it is the only state that equals compares
	 * and hashCode hashes.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
	
	@Override
	public String getAlgo() { 
		return "1R1W_A418";
	}

	@Override
	public String getActualAlgo() { 
		return "1R1W_A418";
	}

	@Override
	public String toString() {
		return "MM_1R1W_A418(type1=" + type1 + ", type1_n=" + type1_n
				+ ", type2=" + type2 + ", type2_n=" + type2_n + ", type3="
				+ type3 + ", type3_n=" + type3_n + ", type4=" + type4
				+ ", type4_n=" + type4_n + ", type5=" + type5 + ", type5_n="
				+ type5_n + ", type6=" + type6 + ", type6_n=" + type6_n
				+ ", type7=" + type7 + ", type7_n=" + type7_n + ", n=" + n
				+ ", y=" + y + ", yP=" + yP + ", bP=" + bP + ", p=" + p
				+ ", r=" + r + ", l=" + l + ", s=" + s + ", q=" + q
				+ ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount()
				+ ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef
				+ ", _dpRef=" + _dpRef + ")";
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }
	
	
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Null until getMacroDynamicPower first completes; it is also listed by
	 * allRefsToCleanupBeforeReporting.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		
		// The table is assembled in a local variable and published only at the end, so _dpRef
		// never exposes a half-built table; later calls reuse the stored object.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) { 
			mdyn = new MacroDynamicPower();
			
			CellCountBreakup _c = getCellCountBreakup();
			
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// S terms come from type3, B from type1 and C from type2. Type3 writes count three
			// times and type2 writes twice, so a type3 write of 1 unit gives WS 3 and a type2
			// write of 2 units gives WC 4.
			DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
			DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", _c), _c);
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);
			
			// A 1R access reads types 3, 2 and 1 once each: RS + RC + RB.
			DynamicPowerBreakup g1R_G = 
					AlgoUtils.add( 
					AlgoUtils.add(RS, RC, _c), RB, _c);
			
			// 1W is RS + WS + RC + WC + WB; with RS 1, RC 1, WB 1 and the WS and WC above, this is
			// 1+3+1+4+1 = 10.
			DynamicPowerBreakup g1W_G = 
					AlgoUtils.add(
					AlgoUtils.add(
							AlgoUtils.add( 
									AlgoUtils.add(RS, WS, _c), RC, _c
								), 
							WC, _c), WB, _c);
				
			
			DynamicPowerBreakup g2W_G = AlgoUtils.mult(2, g1W_G, _c);
			
			// 1R1W is the plain sum of the 1R and 1W totals.
			DynamicPowerBreakup g1R1W_G = 
					AlgoUtils.add(g1R_G, g1W_G, _c);
				
			DynamicPowerBreakup g2R_G = 
					AlgoUtils.add(g1R_G, g2W_G, _c);
				
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
	
			// populate R + W
			
			for (PortCapability pc: mdyn.portCapSet()) {
				// A capability with no total gets the sum of its read and write breakups, or
				// whichever one is non-null; if both are null it stays without a total.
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
		// Only types 1 to 4 take part, and the result is the largest of their latencies.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency(), type4.getLatency());
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// The superclass's references are extended with _dpRef, so the cached power table appears
		// in the returned list.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}


	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// The hash is computed once from _types. The constructor is the only code here that fills
		// _types, so the cached value stays consistent with equals.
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
		MM_1R1W_A418 other = (MM_1R1W_A418) obj;
		// Instances are equal when their _types maps hold equal (macro, count) pairs under the
		// same keys, whatever their other fields hold.
		return _types.equals(other._types);		
	}

	public MM_1R1W_A418(
			AlgoRunner _ar
			
			, AlgoContext _ax
			
			
			// objectives
			, Frequency f
			, Words w
			, Bits b
			, BankCount n
			, Bits y
			, Bits yP
			, Bits bP
			, Bits p
			, Bits r
			, Bits l
			, Bits s
			, Words q
			
			, NumBanks numBanks
			, Double gateCount
				
			// types
			, MacroLike type1, int type1_n
			, MacroLike type2, int type2_n
			, MacroLike type3, int type3_n
			, MacroLike type4, int type4_n
			, MacroLike type5, int type5_n
			, MacroLike type6, int type6_n
			, MacroLike type7, int type7_n
			) {
		
		super(_ar, _ax, f, w, b);
		
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.type3 = type3; this.type3_n = type3_n;
		this.type4 = type4; this.type4_n = type4_n;
		this.type5 = type5; this.type5_n = type5_n;
		this.type6 = type6; this.type6_n = type6_n;
		this.type7 = type7; this.type7_n = type7_n;
			
		this.n = n;
		
		this.y = y;
		this.yP = yP;
		this.bP = bP;
		this.p = p;
		this.r = r;
		this.l = l;
		this.s = s;
		
		this.q = q; 
			
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		
		// Insertion order type1 to type7 sets the iteration order of types() and toString; map
		// equality and hashing do not depend on it.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
		_types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
		_types.put("type4", new Utils.Pair<Object, Integer>(type4, type4_n));
		_types.put("type5", new Utils.Pair<Object, Integer>(type5, type5_n));
		_types.put("type6", new Utils.Pair<Object, Integer>(type6, type6_n));
		_types.put("type7", new Utils.Pair<Object, Integer>(type7, type7_n));
		
	}
	
	@Override
	public Double getGateCount() {
		return gateCount;
	}}
