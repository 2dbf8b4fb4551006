/*
 * Describes a memory macro built from type1_n copies of the base macro array type1, and derives
 * its dynamic power for each read/write port mix from that array's one-read and one-write figures.
 * The constructor records the sub-macro in an ordered type map, and equals, hashCode and types()
 * all work from that map. getMacroDynamicPower builds a MacroDynamicPower table once and caches it
 * in an atomic reference. allRefsToCleanupBeforeReporting exposes that reference, so the cache can
 * be dropped and rebuilt.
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

public class MM_2R4W1p_P52 extends MM_2R4W1p_ABSTRACT implements MacroLike{
	/**
	 * The only sub-macro, tagged with the BASE role in type1_roles; the power and latency figures
	 * below come from it alone.
	 */
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
		
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount; 
	
	/**
	 * Ordered map from slot name to a (sub-macro, count) pair. It is the only input to equals and
	 * hashCode, so two instances with the same type1 and type1_n match even if their frequency,
	 * widths or bank settings differ.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
	/**
	 * Lazy caches: both start empty and are filled on first use by hashCode and
	 * getMacroDynamicPower.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	
	@Override
	public String getAlgo() {
		return "2R4W1p_P52";
	}
	
	@Override
	public String getActualAlgo() {
		return "2R4W1p_P52";
	}
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting(){
		// Copies the parent's list and appends _dpRef; once that reference is cleared, the next
		// getMacroDynamicPower call rebuilds the table.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode(){
		// The hash is computed from _types on the first call and reused after that.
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
		// Requires an exact class match, so an instance of a subclass never equals this one, even
		// with the same _types.
		if (getClass() != obj.getClass())
			return false;
		
		MM_2R4W1p_P52 other = (MM_2R4W1p_P52) obj;
		return _types.equals(other._types);
	}
	
	public MM_2R4W1p_P52(
			AlgoRunner _ar, AlgoContext _ax, 
			Frequency f, Words w, Bits b,
			BankCount n, WordsArray ws, Bits bP, Words wP, 
			NumBanks numBanks,
			Double gateCount,
			MacroArray<MacroLike> type1,
			int type1_n) {
		super(_ar, _ax, f, w,  b); 
		
		this.type1 = type1;
		this.type1_n = type1_n;
		
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>( type1, type1_n));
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
			
			// The same cell count breakup is passed to the NOOP entry and to every AlgoUtils
			// operation below.
			final CellCountBreakup _c = getCellCountBreakup();
		
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
	
			// RB and WB cost one read and one write on the base array; every explicit entry below
			// is a multiple or a sum of these two.
			final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			
			mdyn = mdyn.addForTotal(portCap("1R"), RB);
			mdyn = mdyn.addForTotal(portCap("1W"), WB);
			mdyn = mdyn.addForTotal(portCap("1R1W"), AlgoUtils.add(RB,WB, _c));
			
			// A mix of k writes costs k times WB, and adding a read adds RB. For example, with RB
			// = 2 and WB = 3, 1R4W = 2 + 4 × 3 = 14.
			mdyn = mdyn.addForTotal(portCap("2W"), AlgoUtils.mult(2, WB, _c));
			mdyn = mdyn.addForTotal(portCap("1R2W"), AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c),_c));
			
			mdyn = mdyn.addForTotal(portCap("3W"), AlgoUtils.mult(3, WB, _c));
			mdyn = mdyn.addForTotal(portCap("1R3W"), AlgoUtils.add(RB, AlgoUtils.mult(3, WB, _c),_c));
			
			mdyn = mdyn.addForTotal(portCap("4W"), AlgoUtils.mult(4, WB, _c));
			mdyn = mdyn.addForTotal(portCap("1R4W"), AlgoUtils.add(RB, AlgoUtils.mult(4, WB, _c),_c));
			
			// Any port capability the table already knows that still lacks a total gets read plus
			// write, or just the side that exists.
			for(PortCapability pc:mdyn.portCapSet()){
				if(mdyn.getForTotal(pc) == null){
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					
					mdyn = mdyn.addForTotal(pc,
							(r == null)?w:
							(w == null)?r:r.add(w,_c));
				}
			}
			
			// Cached only after the whole table is built, so a later call never sees a partly
			// filled table.
			_dpRef.set(mdyn);
		}
		
		return mdyn;
	}
	
	@Override
	public Latency getNonFloppedLatency() {
		// Non-flopped latency is the largest of the type1 latencies, as AlgoUtils.max combines
		// them.
		return AlgoUtils.max(type1.getLatency());
	}
	
	@Override
	public String toString() {
		return "MM_2R4W1p_P52(type1=" + type1 + ", type1_n=" + type1_n
				+ ", n=" + n + ", ws=" + ws + ", bP=" + bP
				+ ", wP=" + wP + ", numBanks=" + getNumBanks()
				+ ", gateCount=" + getGateCount() + ", _types=" + _types
				+ ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}
	
	public NumBanks getNumBanks() {
		return numBanks;
	}
	
	public Double getGateCount() {
		return gateCount;
	}
}
