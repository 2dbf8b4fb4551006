/*
 * Estimates a composite macro built from three sub-macro types: type1 in the BASE role, plus type2
 * and type3. It combines their per-port dynamic power and their latencies. The constructor records
 * each type with its count in an ordered map, and equals and hashCode depend only on that map. The
 * power table is built once and cached in _dpRef, which allRefsToCleanupBeforeReporting returns so
 * it can be cleared before reporting.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

public class MM_1R1W_MT_DRAMT  extends MM_1R1W_ABSTRACT  implements MacroLike {
	
	/**
	 * Each sub-macro is paired with its instance count; the counts take part in identity through
	 * _types but are not read by the power or latency formulas.
	 */
	private final MacroLike type1; private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2; private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike type3; private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	private final BankCount n;
	private final BankCount r;
	private final Bits bP;
	private final Words wP;
	private final BankCount nP;
	private final Words wPP;
	private final Bits p;
	private final NumBanks numBanks;
	
	private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
	@Override public String getAlgo() { return "1R1W_MT_DRAMT"; }
	@Override public String getActualAlgo() { return "1R1W_MT_DRAMT"; }
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Starts from the parent's references and appends _dpRef so the cached power table is
		// cleared along with them.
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
		// An exact class match means a subclass or a sibling algorithm such as MM_1R1W_MT_DRAMT2
		// is never equal to this one, even with an identical _types map.
		if (getClass() != obj.getClass())
			return false;
		MM_1R1W_MT_DRAMT other = (MM_1R1W_MT_DRAMT) obj;
		//NOTE: equals do not consider numBanks!
		return _types.equals(other._types);
	}
	
	
	public MM_1R1W_MT_DRAMT(AlgoRunner _ar, AlgoContext _ax,
		Frequency f, Words w, Bits b, BankCount n, BankCount r, Bits bP, Words wP, BankCount nP, Words wPP, Bits p,
			NumBanks numBanks,
			MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;       this.type1_n = type1_n;
		this.type2 = type2;       this.type2_n = type2_n;
		this.type3 = type3;       this.type3_n = type3_n;
		this.n = n; this.r = r; this.bP = bP; this.wP = wP; this.nP = nP; this.wPP = wPP;  this.p = p;
		this.numBanks = numBanks;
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
			// RS is one type3 read and is used by all three ports; WS is a type3 write counted
			// twice and is used only by the ports that write.
			DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R",_c);
			DynamicPowerBreakup WS = AlgoUtils.mult(AlgoUtils.dpb(type3, "1W",_c),2,_c);
			// When r equals zero only type1 is charged; otherwise the larger of the type1 and
			// type2 read costs is taken, and WB applies the same rule to writes.
			DynamicPowerBreakup RB = ArithUtils.compare(r, 0) == 0
				? AlgoUtils.dpb(type1, "1R",_c) 
				: AlgoUtils.max(AlgoUtils.dpb(type1, "1R",_c), AlgoUtils.dpb(type2, "1R",_c));
			DynamicPowerBreakup WB = ArithUtils.compare(r, 0) == 0
					? AlgoUtils.dpb(type1, "1W",_c) 
					: AlgoUtils.max(AlgoUtils.dpb(type1, "1W",_c), AlgoUtils.dpb(type2, "1W",_c));
			// A read costs RS + RB and a write costs RS + WB + WS; the 1R1W port charges 2·RS + RB
			// + WB + WS, which is the sum of the two single-port totals.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), 
					AlgoUtils.add(RS, RB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),
					AlgoUtils.add(AlgoUtils.add(RS, WB, _c), WS, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
					AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RS, _c), RB, _c), WB, _c), WS, _c));
			// Any capability that still lacks a total gets one from its read and write parts: only
			// a read gives the read, only a write gives the write, and both give their sum.
			for (PortCapability pc : mdyn.portCapSet()) {
				if ( mdyn.getForTotal(pc) == null ) {
					// This local r shadows the r field only inside the loop.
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
	
	@Override
	public Latency getNonFloppedLatency() {
		// The result is the slower of type1 and type2, plus type3, and type2 counts as 0 when r is
		// zero; for example, type1 3, type2 5 and type3 2 give 5 with r zero and 7 otherwise.
		return AlgoUtils.add(AlgoUtils.max(
				type1.getLatency(),
				ArithUtils.compare(r, 0)==0 ? AlgoUtils.lat(0) :
				type2.getLatency()
				),
			type3.getLatency());
	}
	
	@Override public String toString() {
		return "MM_1R1W_MT_DRAMT(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", r=" + r + ", bP=" + bP + ", wP=" + wP
				+ ", nP=" + nP + ", wPP=" + wPP + ", p=" + p + ", numBanks=" + getNumBanks() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef
				+ ")";
	}
	
	@Override
	public NumBanks getNumBanks() { return numBanks; }
	
}
