/*
 * Estimates a composite macro from three sub-macros, each paired with a count: type1 and type2
 * take the BASE role, and type3 adds to every access. Dynamic power uses only the single-port 1R
 * and 1W entries of each sub-macro. Every other port capability is formed by doubling or summing
 * those entries, and the table is cached in _dpRef until that reference is cleared. Equality and
 * the cached hash code rest only on the pairs in _types, and latency is the larger of type1's and
 * type2's latency plus type3's.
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

public class MM_2R2W_A77 extends MM_2R2W_ABSTRACT implements MacroLike {
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE");
	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	
	private final BankCount n; 				// (number_of_banks)
	private final WordsArray ws; 				// (number_of_words)
	private final Bits bP;
	private final Bits p; 					// (number_of__per_port_io_bits)
	private final Words wP; 				// (number_of_wordselect)
	private final NumBanks numBanks;
	private final Double gateCount;
	@Override
	public String getAlgo() {
		return "2R2W_A77";
	}
	@Override
	public String getActualAlgo() {
		return "2R2W_A77";
	}
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds the power cache to the parent's list, so emptying it makes the next
		// getMacroDynamicPower call recompute.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	/**
	 * Only this map feeds equals and hashCode; the other constructor values do not take part in
	 * equality.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	@Override
	public int hashCode() {
		// Computed once from _types and then reused.
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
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
		MM_2R2W_A77 other = (MM_2R2W_A77) obj;
		return _types.equals(other._types);
	}
	public MM_2R2W_A77(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP, NumBanks numBanks, Double gateCount
			,MacroArray<MacroLike> type1, int type1_n
			,MacroLike type2, int type2_n
			,MacroLike type3, int type3_n
	) {
		// f, w and b go to the parent; the rest, including bP, are kept here.
		super(_ar,_ax,f,w,b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.type3 = type3; this.type3_n = type3_n;
		this.n = n; this.ws = ws; 
		this.bP = bP;
		this.p = p;
		this.wP = wP;
		this.numBanks = numBanks; this.gateCount = gateCount;
		
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<Object,Integer>(type1,type1_n));
		this._types.put("type2", new Utils.Pair<Object,Integer>(type2,type2_n));
		this._types.put("type3", new Utils.Pair<Object,Integer>(type3,type3_n));
	}

	@Override
	public LinkedHashMap<java.lang.String, Utils.Pair<Object, java.lang.Integer>> types() {
		return this._types;
	}
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		// The table is built only while the cache is empty.
		MacroDynamicPower mdyn = _dpRef.get(); // cache it
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// The type3 write entry is counted twice and its read entry once.
			DynamicPowerBreakup RS = AlgoUtils.dpb(this.type3, "1R", _c);
			DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(this.type3, "1W", _c), _c);
			
			// Base costs take the larger of type1's and type2's single-port entry.
			DynamicPowerBreakup RB = AlgoUtils.max(AlgoUtils.dpb(this.type1, "1R", _c), AlgoUtils.dpb(this.type2,"1R", _c));
			DynamicPowerBreakup WB = AlgoUtils.max(AlgoUtils.dpb(this.type1, "1W", _c), AlgoUtils.dpb(this.type2,"1W", _c));

			DynamicPowerBreakup g1R_G = AlgoUtils.add(RS,RB,_c);
			// Dual ports are plain doubles of the single-port totals, and no 2R or 2W entry of any
			// sub-macro is consulted. Example, with add, mult and max taken at their names: RS=1,
			// RB=3 gives g1R=4 and g2R=8; with WS=2 and WB=4, g1W=7 and g2W=14.
			DynamicPowerBreakup g2R_G = AlgoUtils.mult(2,g1R_G,_c);
			DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(RS,WS,_c),WB,_c);
			DynamicPowerBreakup g2W_G = AlgoUtils.mult(2,g1W_G,_c);	
			// Mixed capabilities are simple sums. With the numbers above, 1R1W=11, 1R2W=18,
			// 2R1W=15 and 2R2W=22.
			DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G,g1W_G,_c);
			DynamicPowerBreakup g1R2W_G = AlgoUtils.add(g1R_G,g2W_G,_c);
			DynamicPowerBreakup g2R1W_G = AlgoUtils.add(g2R_G,g1W_G,_c);
			DynamicPowerBreakup g2R2W_G = AlgoUtils.add(g2R_G,g2W_G,_c);
	
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), g2R1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), g1R2W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R2W"), g2R2W_G);
			
			// Any capability with no total gets the sum of its read and write parts, or the one
			// part that exists.
			for(PortCapability pc: mdyn.portCapSet()) {
				if(mdyn.getForTotal(pc) == null) { // fill in missing ones from read and write
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r==null? w : w==null? r : r.add(w,_c));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	
	@Override
	public Latency getNonFloppedLatency() {
		// Example: latencies 4, 2 and 3 for type1, type2 and type3 give max(4,2)+3=7.
		return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()),type3.getLatency());
	}
	@Override
	public String toString() {
		return "MM_2R2W_A77(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p="
				+ p + ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef
				+ ", _dpRef=" + _dpRef + ")";
	}
	
	@Override
	public NumBanks getNumBanks() {
		return this.numBanks;
	}
	@Override
	public Double getGateCount() {
		return this.gateCount;
	}
}
