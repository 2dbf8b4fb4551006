/*
 * Models a 3R4Wt macro built from three parts: an array of type1 macros and two single macros,
 * type2 and type3. Dynamic power is built once per port from the parts' 1R and 1W breakups, scaled
 * and summed, then cached in _dpRef. Identity comes from _types, which holds all three parts with
 * their counts. Latency is the largest of the three parts' latencies plus one stage. Only 1 or 2
 * reads and 1 or 2 writes are covered, with no 3R or 3W ports.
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

@lombok.ToString
public class MM_3R4Wt_A678 extends MM_3R4Wt_ABSTRACT implements MacroLike {
	
	/**
	 * A MacroArray, yet it is passed to AlgoUtils.dpb and getLatency like the single macros type2
	 * and type3.
	 */
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	private final BankCount n; private final WordsArray ws; private final Bits p; private final Words wP; 
	private final NumBanks numBanks;
	private final Double gateCount;
	
	/**
	 * Holds type1, type2 and type3 in that order with their counts; equals and hashCode depend on
	 * it alone.
	 */
	@lombok.Getter(lombok.AccessLevel.NONE) private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	
	@lombok.Getter(lombok.AccessLevel.NONE)
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	@lombok.Getter(lombok.AccessLevel.NONE)
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	
	@Override	
	public String getAlgo() { return "3R4Wt_A678"; }
	@Override
	public String getActualAlgo() { return "3R4Wt_A678"; }
	
	@Override
	public java.util.List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode() {
		// Computed lazily from _types on first call; a concurrent first call may compute it twice,
		// but the result is the same.
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		MM_3R4Wt_A678 other = (MM_3R4Wt_A678) obj;
		// Compares only the three parts and their counts, not frequency, size, bank count or gate
		// count.
		return this._types.equals(other._types);
	}
	
	public MM_3R4Wt_A678(AlgoRunner algoRunner, AlgoContext algoContext, 
		Frequency freq, Words w, Bits b, 
		BankCount n, WordsArray ws, Bits p, Words wP,
		NumBanks numBanks, Double gateCount,
		MacroArray<MacroLike> type1, int type1_n, 
		MacroLike type2, int type2_n, 
		MacroLike type3, int type3_n
	) {
		super(algoRunner, algoContext, freq, w, b);
		this.type1 = type1; this.type1_n = type1_n; 
		this.type2 = type2; this.type2_n = type2_n; 
		this.type3 = type3; this.type3_n = type3_n; 
		this.n = n; this.ws = ws; this.p = p; this.wP = wP; this.numBanks = numBanks; this.gateCount = gateCount;
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n)); 
		this._types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n)); 
		this._types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n)); 
	}
	
	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return this._types; }
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			
			// NOOP's total comes from the cell counts alone, before any port figures are added.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// Each part gets a read term from its 1R breakup and a write term from its 1W breakup;
			// the write terms are scaled by 4 for type3 (WS), 2 for type1 (WB) and 3 for type2
			// (WC).
			DynamicPowerBreakup RS = AlgoUtils.dpb(this.type3, "1R", _c), WS = AlgoUtils.mult(4, AlgoUtils.dpb(this.type3, "1W", _c), _c);
			DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c), WB = AlgoUtils.mult(2, AlgoUtils.dpb(this.type1, "1W", _c), _c);
			DynamicPowerBreakup RC = AlgoUtils.dpb(this.type2, "1R", _c), WC = AlgoUtils.mult(3, AlgoUtils.dpb(this.type2, "1W", _c), _c);
			// One read touches all three parts once: RS, then RC, then RB.
			DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
			// Two reads are modelled as exactly twice the one-read cost.
			DynamicPowerBreakup g2R_G = AlgoUtils.mult(2, g1R_G, _c);
			// One write includes the read terms RS and RC as well as all three write terms.
			DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
			// Two writes double RS, RC and WB but add WS and WC only once, so type1's 1W figure
			// enters through mult(2, mult(2, ...)) while type3's stays at mult(4, ...).
			DynamicPowerBreakup g2W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), AlgoUtils.mult(2, RC, _c), _c), WC, _c), AlgoUtils.mult(2, WB, _c), _c);
						
			// Each port's read side is g1R_G or g2R_G and its write side g1W_G or g2W_G by its
			// counts; for example "1R2W" pairs g1R_G with g2W_G.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), g1R_G);
				mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), g2R_G);
				mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
				mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), g1W_G);
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
				mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), g2W_G);
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), g1R_G);
				mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), g1W_G);
			mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), g1R_G);
				mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), g2W_G);
			mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), g2R_G);
				mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), g1W_G);
			mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), g2R_G);
				mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), g2W_G);
			
			// Fills in missing totals: a lone read or write breakup becomes the total, and when
			// both are present they are combined with r.add(w, _c).
			for (PortCapability pc: mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)) );
				}
			}
			
			this._dpRef.set(mdyn);
		}
		return mdyn;
	}
	
	@Override
	public Latency getNonFloppedLatency() {
		// One stage is added on top of the slowest of the three parts.
		return AlgoUtils.add(AlgoUtils.max(this.type1.getLatency(), this.type2.getLatency(), this.type3.getLatency()), 1);
	}

	@Override
	public NumBanks getNumBanks() { return numBanks; }
	@Override
	public Double getGateCount() { return gateCount; }
		
}
