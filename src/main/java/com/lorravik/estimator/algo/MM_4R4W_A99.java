/*
 * Describes a composite macro built from an array of type1 macros and a single type2 macro, and
 * derives its dynamic power and latency from them. Each part and its count go into an ordered map,
 * and only that map decides equality and hashing. getMacroDynamicPower combines the parts' 1R and
 * 1W costs into a read group and a write group, builds every mix up to four reads and four writes
 * from them, and caches the resulting map in _dpRef.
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

@lombok.EqualsAndHashCode(of = "_types", callSuper = false)
@lombok.ToString
public class MM_4R4W_A99 extends MM_4R4W_ABSTRACT implements MacroLike {
	
	/**
	 * The 1R and 1W costs of this array feed RB and WB, and its latency is compared with type2's
	 * in getNonFloppedLatency.
	 */
	private final MacroArray<MacroLike> type1;
	
	private final int type1_n;
	
	public static final Roles type1_roles = new Roles("BASE");
	
	private final MacroLike type2;
	
	private final int type2_n;
	
	public static final Roles type2_roles = new Roles("UNDEFINED");
	
	private final BankCount n;
	
	private final WordsArray ws;
	
	private final Bits bP;
	
	private final Words wP;
	
	@lombok.Getter
	private final NumBanks numBanks;
	
	@lombok.Getter
	private final Double gateCount;
	
	/**
	 * Maps "type1" and "type2" to (part, count) pairs. This map alone decides equals and hashCode,
	 * so instances that differ in any other field still compare equal.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode() {
		// The hash is computed from _types on first use and then reused from _hashCodeRef.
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
		MM_4R4W_A99 other = (MM_4R4W_A99) obj;
		return _types.equals(other._types);
	}
	
	public MM_4R4W_A99(AlgoRunner _ar,
			final AlgoContext _ax,
			final Frequency f,
			final Words w,
			final Bits b,
			final BankCount n,
			final WordsArray ws,
			final Bits bP,
			final Words wP,
			
			final NumBanks numBanks,
			final Double gateCount,
			
			final MacroArray<MacroLike> type1, final int type1_n,
			final MacroLike type2, final int type2_n) {
		
		// The parent receives the fixed 4R4W port capability together with frequency, words and
		// bits; the remaining arguments are kept only in this class.
		super(_ar, _ax, f, w, b);
		
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		
		this.n = n; this.ws = ws;
		this.bP = bP; this.wP = wP; this.numBanks = numBanks;
		
		this.gateCount = gateCount;
		
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<>(type1, type1_n));
		this._types.put("type2", new Utils.Pair<>(type2, type2_n));
		
	}
	
	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}
	
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		
		MacroDynamicPower mdyn = _dpRef.get();
		
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = getCellCountBreakup();
			
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// RC and RB are one 1R access of type2 and type1. WC is the 1W cost of type2 scaled by
			// three, and WB is the 1W cost of type1 scaled by two.
			final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c);
			
			final DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			final DynamicPowerBreakup WC = AlgoUtils.mult(3, AlgoUtils.dpb(type2, "1W", _c), _c);
			
			// One logical read reads each part once (RC + RB), and two reads double that.
			final DynamicPowerBreakup g1R_G = AlgoUtils.add(RC, RB, _c);
			final DynamicPowerBreakup g2R_G = AlgoUtils.mult(2, g1R_G, _c);
			
			// One logical write costs RC + WC + WB: one read and three writes on type2 plus two
			// writes on type1, with no type1 read.
			final DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(RC, WC, _c), WB, _c);
			final DynamicPowerBreakup g2W_G = AlgoUtils.mult(2, g1W_G, _c);
			
			final DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);
			final DynamicPowerBreakup g2R1W_G = AlgoUtils.add(g2R_G, g1W_G, _c);
			final DynamicPowerBreakup g1R2W_G = AlgoUtils.add(g1R_G, g2W_G, _c);
			final DynamicPowerBreakup g2R2W_G = AlgoUtils.add(g2R_G, g2W_G, _c);
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), g1R2W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), g2R1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R2W"), g2R2W_G);
			
			// Taking g1R_G as one unit, 3R is 1 + 2 = 3 units and 4R is 2 + 2 = 4 units; 3W and 4W
			// are built the same way from the write groups.
			mdyn = mdyn.addForTotal(PortCapability.portCap("3R"), AlgoUtils.add(g1R_G, g2R_G, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("4R"), AlgoUtils.add(g2R_G, g2R_G, _c));
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.add(g1W_G, g2W_G, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.add(g2W_G, g2W_G, _c));
			
			// In units of g1R_G and g1W_G, 1R3W is g1W_G + g1R2W_G = 1 read + 3 writes, and 2R4W
			// is g2W_G + g2R2W_G = 2 reads + 4 writes.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(g1W_G, g1R2W_G, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(g2W_G, g1R2W_G, _c));
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R3W"), AlgoUtils.add(g1W_G, g2R2W_G, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R4W"), AlgoUtils.add(g2W_G, g2R2W_G, _c));
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("3R1W"), AlgoUtils.add(g1R_G, g2R1W_G, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("3R2W"), AlgoUtils.add(g1R_G, g2R2W_G, _c));
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("3R3W"), AlgoUtils.add(g1R1W_G, g2R2W_G, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("3R4W"), AlgoUtils.add(g1R2W_G, g2R2W_G, _c));
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("4R1W"), AlgoUtils.add(g2R_G, g2R1W_G, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("4R2W"), AlgoUtils.add(g2R_G, g2R2W_G, _c));
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("4R3W"), AlgoUtils.add(g2R1W_G, g2R2W_G, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("4R4W"), AlgoUtils.add(g2R2W_G, g2R2W_G, _c));
			
			// A port capability that still has no total takes read plus write, or whichever of the
			// two exists, or null if neither exists.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					
					mdyn = mdyn.addForTotal(pc, 
							(r == null ? w : 
									(w == null ? r : 
											r.add(w, _c))));
				}
			}
			
			// The map is cached only after it is complete, so later calls skip the whole build.
			_dpRef.set(mdyn);
		}
		
		return mdyn;
	}
	
	@Override
	public Latency getNonFloppedLatency() {
		// The result is the slower part's latency plus one. For example, part latencies 2 and 3
		// give 3 + 1 = 4.
		return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()), Integer.valueOf(1));
	}
	
	@Override
	public String getAlgo() {
		return "4R4W_A99";
	}

	@Override
	public String getActualAlgo() {
		return "4R4W_A99";
	}
	
}
