/*
 * Estimates a composite macro whose BASE part is an array of sub-macros (type1), with type2 and
 * type3 as single sub-macros. Dynamic power charges reads and writes to all three parts per port
 * capability, and latency is the maximum of the three rather than a sum. A gate count passed to
 * the constructor is reported unchanged. As in the other variants, the power table is cached in
 * _dpRef until cleanup, and equality rests only on the ordered type map.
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

public class MM_1R1W_RL  extends MM_1R1W_ABSTRACT  implements MacroLike {
	
	/**
	 * type1 is a MacroArray, so its power and latency are queried on the array as a whole rather
	 * than on a single macro.
	 */
	private final MacroArray<MacroLike> type1; private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2; private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike type3; private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits p;
	private final Words wP;
	private final NumBanks numBanks;
	/**
	 * Supplied by the caller and returned by getGateCount; nothing here derives it.
	 */
	private final Double gateCount;
	
	private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
	@Override public String getAlgo() { return "1R1W_RL"; }
	@Override public String getActualAlgo() { return "1R1W_RL"; }
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Returns the parent's references plus _dpRef so the power table is dropped before
		// reporting.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	
	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if ( hashCode == null ) {
			//NOTE: hashcode do not consider numBanks!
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
		// The exact class check keeps this from equalling the DRAMT variants, which build their
		// _types the same way.
		if (getClass() != obj.getClass())
			return false;
		MM_1R1W_RL other = (MM_1R1W_RL) obj;
		//NOTE: equals do not consider numBanks!
		return _types.equals(other._types);
	}
	
	
	public MM_1R1W_RL(AlgoRunner _ar, AlgoContext _ax,
		Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP,
			NumBanks numBanks,
			Double gateCount,
			MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;       this.type1_n = type1_n;
		this.type2 = type2;       this.type2_n = type2_n;
		this.type3 = type3;       this.type3_n = type3_n;
		this.n = n; this.ws = ws;
		this.bP = bP; this.p = p; this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
    	// Insertion order type1, type2, type3 fixes how _types iterates and prints.
    	_types = Utils.newLinkedHashMap();
    	_types.put("type1", new Utils.Pair<Object,Integer>(type1, type1_n));
    	_types.put("type2", new Utils.Pair<Object,Integer>(type2, type2_n));
    	_types.put("type3", new Utils.Pair<Object,Integer>(type3, type3_n));
	}
    
	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	
	// OUT
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if ( mdyn == null ) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Both type3 and type2 writes are doubled (WS, WC), while their reads (RS, RC) and
			// both type1 costs are charged once.
			DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
			DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
			DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			// A read costs RS + RB + RC, touching every part once.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), 
					AlgoUtils.add(AlgoUtils.add(RS, RB, _c),RC, _c));
			// A write pays RS + RC and then only the larger of WB and WC, not both, and it
			// excludes WS.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), 
					AlgoUtils.add(AlgoUtils.add(RS, RC, _c), AlgoUtils.max(WB, WC), _c));
			// The 1R1W port charges 2·RS + 2·RC + RB + WB + WS + WC: reads are doubled and every
			// write cost is added, including both WB and WC.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
					AlgoUtils.add(
						AlgoUtils.add(
							AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), AlgoUtils.mult(2, RC, _c), _c), RB, _c), WB, _c),
									WS,  _c),
						WC, _c));
			// Any capability left without a total is given read + write, or whichever part exists.
			for (PortCapability pc : mdyn.portCapSet()) {
				if ( mdyn.getForTotal(pc) == null ) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, 
							r == null ? w :
								w == null ? r : 
									r.add(w,_c));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}	
	
	/**
	 * Latencies are compared rather than added; for example, type1 4, type2 2 and type3 3 give 4.
	 */
	@Override
	public Latency getNonFloppedLatency() {
		// type1 is an array, its latency comes from the array as a whole
		return AlgoUtils.max(
					type1.getLatency(),
					type2.getLatency(),
					type3.getLatency()
					);
	}
	
	@Override public String toString() {
		return "MM_1R1W_RL(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + ", n="
				+ n + ", ws=" + ws + ", bP=" + bP + ", p=" + p + ", wP=" + wP + ", numBanks=" + getNumBanks() +  ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}
	
	@Override
	public NumBanks getNumBanks() { return numBanks; }
	/**
	 * Returns the value given to the constructor, which may be null.
	 */
	@Override
	public Double getGateCount() { return gateCount; }
}
