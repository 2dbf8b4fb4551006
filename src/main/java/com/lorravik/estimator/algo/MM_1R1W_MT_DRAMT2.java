/*
 * Estimates a composite macro of a BASE sub-macro type1 plus type2 and type3, using the same power
 * and latency rules as the first variant but with a different set of size parameters. Those
 * parameters are stored and printed, and r is the one the formulas read, deciding whether type2 is
 * charged. The power table is built lazily, kept in _dpRef until cleanup, and identity depends
 * only on the ordered type map filled in the constructor.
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

public class MM_1R1W_MT_DRAMT2  extends MM_1R1W_ABSTRACT  implements MacroLike {
	
	/**
	 * The type and count pairs are mirrored into _types, so two instances with the same sub-macros
	 * and counts compare equal whatever their size parameters.
	 */
	private final MacroLike type1; private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2; private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike type3; private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	/**
	 * wb, bP, wP, n, wp, wr and p are kept as passed and appear in toString; the power and latency
	 * formulas do not read them.
	 */
	private final Words wb;
	private final Bits bP;
	private final Words wP;
	private final BankCount n;
	private final Words wp;
	private final Words wr;
	private final BankCount r;
	private final Bits p;
	private final NumBanks numBanks;
	
	private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
	@Override public String getAlgo() { return "1R1W_MT_DRAMT2"; }
	@Override public String getActualAlgo() { return "1R1W_MT_DRAMT2"; }
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds this class's power cache to the parent's references so a report never sees a stale
		// table.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	
	@Override
	public int hashCode() {
		// The hash is computed from _types on the first call and then returned from _hashCodeRef.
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
		// Objects of any other class, including MM_1R1W_MT_DRAMT, are unequal even when their type
		// maps match.
		if (getClass() != obj.getClass())
			return false;
		MM_1R1W_MT_DRAMT2 other = (MM_1R1W_MT_DRAMT2) obj;
		//NOTE: equals do not consider numBanks!
		return _types.equals(other._types);
	}
	
	
	public MM_1R1W_MT_DRAMT2(AlgoRunner _ar, AlgoContext _ax,
		Frequency f, Words w, Bits b, 
		Words wb, Bits bP, Words wP,
		BankCount n, 
		Words wp,
		Words wr,
		BankCount r, Bits p,
			NumBanks numBanks,
			MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;       this.type1_n = type1_n;
		this.type2 = type2;       this.type2_n = type2_n;
		this.type3 = type3;       this.type3_n = type3_n;
		this.wb = wb; this.bP = bP; this.wP = wP; 
		this.n = n;
		this.wp = wp;
		this.wr = wr;
		this.r = r; this.p = p;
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
			// The NOOP capability is given a breakup built only from the cell-count breakup.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// WS doubles the type3 write cost, while RS charges a single type3 read.
			DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R",_c);
			DynamicPowerBreakup WS = AlgoUtils.mult(AlgoUtils.dpb(type3, "1W",_c),2,_c);
			// RB and WB fall back to type1 alone when r equals zero; otherwise they take the
			// maximum of type1 and type2 for the operation.
			DynamicPowerBreakup RB = ArithUtils.compare(r, 0) == 0
				? AlgoUtils.dpb(type1, "1R",_c) 
				: AlgoUtils.max(AlgoUtils.dpb(type1, "1R",_c), AlgoUtils.dpb(type2, "1R",_c));
			DynamicPowerBreakup WB = ArithUtils.compare(r, 0) == 0
					? AlgoUtils.dpb(type1, "1W",_c) 
					: AlgoUtils.max(AlgoUtils.dpb(type1, "1W",_c), AlgoUtils.dpb(type2, "1W",_c));
			// The 1W total includes RS, so a write also pays one type3 read; 1R1W then charges RS
			// twice, once for each port.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), 
					AlgoUtils.add(RS, RB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),
					AlgoUtils.add(AlgoUtils.add(RS, WB, _c), WS, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
					AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RS, _c), RB, _c), WB, _c), WS, _c));
			// Capabilities with read or write parts but no total get read + write, or whichever
			// one is present.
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
	
	@Override
	public Latency getNonFloppedLatency() {
		// For example, with type1 4, type2 6 and type3 1, the latency is 5 when r is zero and 7
		// when it is not.
		return AlgoUtils.add(AlgoUtils.max(
				type1.getLatency(),
				ArithUtils.compare(r, 0)==0 ? AlgoUtils.lat(0) :
				type2.getLatency()
				),
			type3.getLatency());
	}
	
	@Override public String toString() {
		return "MM_1R1W_MT_DRAMT2(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n + ", wb=" + wb + ", bP=" + bP
				+ ", wP=" + wP + ", n=" + n + ", wp=" + wp + ", wr=" + wr + ", r=" + r + ", p=" + p + ", numBanks=" + getNumBanks() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef
				+ ")";
	}
	
	@Override
	public NumBanks getNumBanks() { return numBanks; }
	
}
