/*
 * Models a 4R4W1p macro built from an array of base macros, type1, counted type1_n. Its dynamic
 * power totals for 1R, 1W, 1R1W, 2W and 1R2W all come from the base's 1R and 1W figures. Latency
 * is the AlgoUtils.max reduction over the array's latencies. Equality and hashing depend only on
 * _types, and the hash code and power table are cached lazily in AtomicReferences, with the power
 * cache added to allRefsToCleanupBeforeReporting.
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

/**
 * The Class MM_4R4W1p_P603.
 */
public class MM_4R4W1p_P603 extends MM_4R4W1p_ABSTRACT implements MacroLike {
	private final BankCount							n;
	/**
	 * This field, bP and wP are stored only for toString and take part in no calculation shown
	 * here.
	 */
	private final WordsArray							ws;
	private final Bits								bP;
	private final Words								wP;
	
	@Override public String getAlgo() 		{ return "4R4W1p_P603"; }
	@Override public String getActualAlgo()	{ return "4R4W1p_P603"; }

	private final MacroArray<MacroLike> type1; private final int type1_n; public static final Roles type1_roles = new Roles("BASE");
	
	private final NumBanks			numBanks;
	private final Double 				gateCount;

	/**
	 * Holds only the entry "type1" paired with type1_n; equals and hashCode compare nothing else.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	@Override 
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Appends this class's power cache to the inherited list.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * Computed from _types on the first call, then served from the cache.
	 */
	@Override public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode; 
	}
	
	@Override public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact-class comparison, so subclasses never compare equal to this class.
		if (getClass() != obj.getClass())
			return false;
		MM_4R4W1p_P603 other = (MM_4R4W1p_P603) obj;
		
		return _types.equals(other._types); 						
	}
	
	/**
	 * Instantiates a new MM_4R4W1p_P603.
	 *
	 * @param f the f
	 * @param w the w
	 * @param b the b
	 * @param n the n
	 * @param ws the ws
	 * @param bP the b P
	 * @param wP the w P
	 * @param type1 the type 1
	 */
	public MM_4R4W1p_P603(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, 
							BankCount n, WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount, 
							MacroArray<MacroLike> type1, int type1_n) {
		
		super(_ar, _ax, f, w, b);
		
		this.type1 = type1; this.type1_n = type1_n;
		
		this.n = n; this.ws = ws; this.bP = bP; this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		_types = Utils.newLinkedHashMap();
		// This key and pair drive equals, hashCode and types().
		_types.put("type1", new Utils.Pair<>(type1, type1_n)); 		
	}

	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }

	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	/**
	 * Built once per instance; later calls return the table cached in _dpRef.
	 */
	@Override public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn == null) {
			mdyn = new MacroDynamicPower();
			// The NOOP total depends only on the cell-count breakup.
			CellCountBreakup _c = getCellCountBreakup();	mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
				
			// The base read and write costs are computed once here and reused by every entry
			// below.
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), WB);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));
			// Two writes are costed as twice the single-write figure. Likewise 1R2W below is RB +
			// 2 × WB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, WB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));

			// Fill in missing totals from the read and write parts
			for (PortCapability pc: mdyn.portCapSet()) if (mdyn.getForTotal(pc) == null) {
				DynamicPowerBreakup r = mdyn.getForRead(pc); DynamicPowerBreakup w = mdyn.getForWrite(pc);
				mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c)))); 		
			}

			// The table is cached only after it is complete.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	/**
	 * Uses the AlgoUtils.max reduction over the latencies from the type1 array, rather than
	 * summing them.
	 */
	@Override public Latency getNonFloppedLatency() { return AlgoUtils.max(type1.getLatency()); }

	@Override public String toString() {
		// Includes the cache references, so the text differs before and after the first hashCode
		// or power call.
		return "MM_4R4W1p_P603(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP
				+ ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
				+ ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}

	/**
	 * Both values are returned unchanged from the constructor.
	 */
	@Override public NumBanks getNumBanks()	{ return numBanks; }
	@Override public Double getGateCount()	{ return gateCount; }
}
