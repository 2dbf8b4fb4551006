/*
 * Estimates a 2RW macro assembled from four component macros with instance counts, where the bank
 * counts m and r govern how the type1 and type2 contributions are scaled and chosen. Its power and
 * latency formulas match MM_2RW_DL_DRAMA's. It differs in its constructor parameters (wb, wp, wr
 * and wPP among them) and in its algorithm label. Port-capability power is built once and cached
 * in _dpRef. Equality and the lazily cached hash both depend only on the four type/count pairs.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

import lombok.ToString;

@ToString
public class MM_2RW_DL_DRAMA2 extends MM_2RW_ABSTRACT implements MacroLike  {
	
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	private final MacroLike type4;
	private final int type4_n;
	public static final Roles type4_roles = new Roles("UNDEFINED");

	// Parameters
	private final BankCount m;
        private final Words wb;
	private final Bits bP;
	private final Frequency fP;
	private final Words wP;
        private final BankCount n;
        private final Words wp;
        private final Words wr;
	private final BankCount r;
	private final Words wPP;
	private final Bits p;
	private final BankCount mP;
	
	private final NumBanks numBanks;
	
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;
	
	/**
	 * Holds the hash of _types after the first hashCode call; it is never recomputed.
	 */
	private final
	AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	@Override
	public String getAlgo() {
		return "2RW_DL_DRAMA2";
	}

	@Override
	public String getActualAlgo() {
		return "2RW_DL_DRAMA2";
	}
	
	private final AtomicReference<MacroDynamicPower> _dpRef =
		new AtomicReference<MacroDynamicPower>();
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode() {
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
		// Instances that differ only in m, r, the width parameters or numBanks compare equal,
		// since only _types is checked.
		MM_2RW_DL_DRAMA2 other = (MM_2RW_DL_DRAMA2) obj;
		return this._types.equals(other._types);
	}
	
	public MM_2RW_DL_DRAMA2(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f,
			   final Words w, final Bits b,
			   final BankCount m, final Words wb,
			   final Bits bP, final Frequency fP, final Words wP,
			   final BankCount n, final Words wp,final Words wr, final BankCount r, final Words wPP, final Bits p,
			   final BankCount mP, final NumBanks numBanks,
			   final MacroLike type1, final int type1_n,
			   final MacroLike type2, final int type2_n,
			   final MacroLike type3, final int type3_n,
		           final MacroLike type4, final int type4_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.type4 = type4;
		this.type4_n = type4_n;
		this.m = m;
		this.wb = wb;
		this.bP = bP;
		this.fP = fP;
		this.wP = wP;
		this.n = n;
		this.wp = wp;
		this.wr = wr;
		this.r = r;
		this.wPP = wPP;
		this.p = p;
		this.mP = mP;
		this.numBanks = numBanks;
		// Each component and its count is kept both as a field and as an entry in _types under the
		// keys type1 to type4, in that order.
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Pair<Object, Integer> (type1, type1_n));
		this._types.put("type2", new Pair<Object, Integer> (type2, type2_n));
		this._types.put("type3", new Pair<Object, Integer> (type3, type3_n));
		this._types.put("type4", new Pair<Object, Integer> (type4, type4_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return _types;
	}
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			// NOOP's total is a new breakup made from the cell-count breakup, with no component
			// access added.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// The building blocks are RS and WS from type4 (with writes doubled), RC and WC from
			// type3, and the base-bank terms RB and WB from type1 and, when r is nonzero, type2.
			DynamicPowerBreakup RS = AlgoUtils.dpb(type4, "1R", _c);
			DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type4, "1W", _c), _c);
			DynamicPowerBreakup RC = AlgoUtils.dpb(type3, "1R", _c);
			DynamicPowerBreakup WC = AlgoUtils.dpb(type3, "1W", _c);
			// With r = 0, type2 contributes nothing and RB is type1's read; with a nonzero r, the
			// larger read of type1 and type2 wins.
			DynamicPowerBreakup RB = ( ArithUtils.compare(r,0) == 0 ? AlgoUtils.dpb(type1, "1R", _c)
				: AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c) ));
			// For m = 2, RR is 3 × RB.
			DynamicPowerBreakup RR = AlgoUtils.mult(ArithUtils.add(m, 1), RB, _c);
			DynamicPowerBreakup WB1 = ( ArithUtils.compare(r,0) == 0 ? AlgoUtils.dpb(type1, "1W", _c)
				: AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c) ));
			// Combines two base writes with m-1 base reads, so m = 2 gives 2 × WB1 + RB.
			DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.mult(2, WB1, _c), 
							   AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c), _c);
			// Both single-port totals start from RS and add whichever of the type3 or base cost is
			// higher.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), 
					AlgoUtils.add(RS, AlgoUtils.max(RC, RB), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),
					AlgoUtils.add(RS, AlgoUtils.max(WC, WB), _c));
			// 1R1W counts RS twice and WS, RB, WB, RC and WC once each.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), 
					AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), RB, _c), WB, _c),
									   RC, _c), WC, _c));
			// 2R charges two type4 reads plus the larger of two type3 reads and the m+1 base reads
			// in RR.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"),
					AlgoUtils.add(AlgoUtils.mult(2, RS, _c), 
					  AlgoUtils.max(AlgoUtils.mult(2, RC, _c), RR), _c));
			// 2W charges 2 × RS, WS, RC, WC and two full WB costs.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),
					AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), RC, _c), WC, _c),
							AlgoUtils.mult(2, WB, _c), _c));
			// Fills a missing total from the capability's read and write entries, adding them when
			// both are present.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null ? w :
								     (w == null ? r : r.add(w, _c))));
				}
			}
			// Stored so that later calls skip the computation while _dpRef holds a value; _dpRef
			// is also listed for cleanup before reporting.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// For example, latencies of 4 for type1, 2 for type2, 5 for type3 and 1 for type4 give
		// max(4, 2, 5) + 1 = 6. When r is 0, type2 is replaced by 0, which still gives 6 here.
		return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), 
				    (ArithUtils.compare(r, 0) == 0 ? AlgoUtils.lat(0) : type2.getLatency()),
				    type3.getLatency()), 
			             type4.getLatency());
	}
	
	@Override
	public NumBanks getNumBanks() {
		return this.numBanks;
	}
	 
        
}
