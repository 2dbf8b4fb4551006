/*
 * Describes a macro made from three sub-macros: a type1 base array plus type2 and type3 macros,
 * each with a count. It prices every read/write port mix up to two reads and four writes from
 * their single-port power figures. One logical read touches all three sub-macros, and one logical
 * write adds repeated writes on type2 and type3, which gives the per-port costs. Those two unit
 * costs are then combined into every larger mix. As in the other macros, an ordered type map
 * drives equality and hashing, and the power table is built once, cached in an atomic reference
 * and released through allRefsToCleanupBeforeReporting.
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

import static com.lorravik.estimator.common.PortCapability.portCap;

public class MM_2R4W_A81 extends MM_2R4W_ABSTRACT implements MacroLike{
	/**
	 * type1 has the BASE role; type2 and type3 are tagged UNDEFINED.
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
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits p;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount; 
	
	/**
	 * Holds the type1, type2 and type3 slots in that order with their counts. It alone decides
	 * equals and hashCode, so fields such as p, bP or numBanks do not affect equality.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	
	@Override
	public String getAlgo() {
		return "2R4W_A81";
	}
	
	@Override
	public String getActualAlgo() {
		return "2R4W_A81";
	}
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting(){
		// Adds the cached power table to the parent's list, so clearing it forces the next
		// getMacroDynamicPower call to recompute.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode(){
		// Computed from _types once and then served from the cache.
		Integer hashCode = _hashCodeRef.get();
		if(hashCode == null){
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj){
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the same concrete class, not just a shared parent.
		if (getClass() != obj.getClass())
			return false;
		MM_2R4W_A81 other = (MM_2R4W_A81) obj;
		return _types.equals(other._types);
	}
	
	public MM_2R4W_A81(
			AlgoRunner _ar, AlgoContext _ax, 
			Frequency f, Words w, Bits b,
			BankCount n, WordsArray ws, Bits bP, Bits p, Words wP, 
			NumBanks numBanks,
			Double gateCount,
			MacroArray<MacroLike> type1,
			int type1_n,MacroLike type2,
			int type2_n,MacroLike type3,
			int type3_n) {
		super(_ar, _ax, f, w,  b); 
		
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.p = p;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		
		// The insertion order here fixes the order in which types() and toString list the
		// sub-macros.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>( type1, type1_n));
		_types.put("type2", new Utils.Pair<>( type2, type2_n));
		_types.put("type3", new Utils.Pair<>( type3, type3_n));
	}
	
	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types(){
		return _types;
	}
	
	@Override
	public MacroDynamicPower getMacroDynamicPower(){
		MacroDynamicPower mdyn = _dpRef.get();
		
		if(mdyn == null){
			mdyn = new MacroDynamicPower();
			
			// This breakup is shared by the NOOP entry and by every AlgoUtils operation.
			final CellCountBreakup _c = getCellCountBreakup();
		
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
	
			// WS counts three type3 writes and WC counts two type2 writes for each logical write,
			// while reads take one access on each sub-macro.
			final DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
			final DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", _c), _c);
			final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			final DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			final DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);

			// A logical read costs RS + RC + RB.
			final DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC,_c),RB,_c);
			// A logical write costs RS + WS + RC + WC + WB. Measured in single accesses, that is
			// type3 read + 3 × type3 write, type2 read + 2 × type2 write, and one type1 write.
			final DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS,WS,_c),RC,_c),WC,_c),WB,_c);
			final DynamicPowerBreakup g2W_G = AlgoUtils.mult(2, g1W_G, _c);
		
			// Each mix below reduces to a × g1R_G + b × g1W_G. For example, 1R3W = g1W_G + (g1R_G
			// + 2 × g1W_G) = g1R_G + 3 × g1W_G.
			final DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);
			final DynamicPowerBreakup g1R2W_G = AlgoUtils.add(g1R_G, g2W_G, _c);
	
			mdyn = mdyn.addForTotal(portCap("1R"), g1R_G);
			mdyn = mdyn.addForTotal(portCap("1W"), g1W_G);
			mdyn = mdyn.addForTotal(portCap("2W"), g2W_G);
			mdyn = mdyn.addForTotal(portCap("1R1W"), g1R1W_G);
			mdyn = mdyn.addForTotal(portCap("1R2W"), g1R2W_G);
		
			// 2R doubles the read cost, and 3W and 4W sum smaller write groups; with g1W_G = 5, 3W
			// = 5 + 10 = 15.
			mdyn = mdyn.addForTotal(portCap("2R"), AlgoUtils.add(g1R_G,g1R_G, _c));
			mdyn = mdyn.addForTotal(portCap("3W"), AlgoUtils.add(g1W_G,g2W_G, _c));
			mdyn = mdyn.addForTotal(portCap("4W"), AlgoUtils.add(g2W_G,g2W_G, _c));
		
			mdyn = mdyn.addForTotal(portCap("1R3W"), AlgoUtils.add(g1W_G,g1R2W_G, _c));
			mdyn = mdyn.addForTotal(portCap("1R4W"), AlgoUtils.add(g2W_G,g1R2W_G, _c));
		
			// 2R4W = 2 × (g1R_G + 2 × g1W_G) = 2 × g1R_G + 4 × g1W_G, matching two reads and four
			// writes.
			mdyn = mdyn.addForTotal(portCap("2R1W"), AlgoUtils.add(g1R_G,g1R1W_G, _c));
			mdyn = mdyn.addForTotal(portCap("2R2W"), AlgoUtils.add(g1R_G,g1R2W_G, _c));
			mdyn = mdyn.addForTotal(portCap("2R3W"), AlgoUtils.add(g1R1W_G,g1R2W_G, _c));
			mdyn = mdyn.addForTotal(portCap("2R4W"), AlgoUtils.add(g1R2W_G,g1R2W_G, _c));
		
			// Port capabilities with no explicit total fall back to read plus write, or whichever
			// side is present.
			for(PortCapability pc:mdyn.portCapSet()){
				if(mdyn.getForTotal(pc) == null){
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
				
					mdyn = mdyn.addForTotal(pc,
							(r == null)?w:
							(w == null)?r:r.add(w,_c));
				}
			}
		
			// Stored only after every entry is in place, so a later call never sees a partial
			// table.
			_dpRef.set(mdyn);
		}
		
		return mdyn;
	}
	
	@Override
	public Latency getNonFloppedLatency() {
		// The macro's non-flopped latency is the slowest of the three sub-macros, as AlgoUtils.max
		// combines them.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
	}
	
	@Override
	public String toString() {
		return "MM_2R4W_A81(type1=" + type1 + ", type1_n=" + type1_n
				+ ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n
				+ ", n=" + n + ", ws=" + ws + ", bP=" + bP
				+ ", p=" + p + ", wP=" + wP
				+ ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount()
				+ ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef
				+ ", _dpRef=" + _dpRef + ")";
	}
	
	public NumBanks getNumBanks() {
		return numBanks;
	}
	
	public Double getGateCount() {
		return gateCount;
	}
}
