/*
 * Models a 4Ror2W macro built from one sub-macro, type1, used type1_n times, with bank count and
 * gate count supplied by the caller. Identity rests on the types map alone: equals compares it,
 * and hashCode hashes it and caches the hash after the first call. Dynamic power is assembled on
 * first request from type1's per-port breakups scaled by fixed multipliers, then cached in _dpRef,
 * which is the reference handed out for cleanup before reporting. Non-flopped latency is simply
 * type1's latency.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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
public class MM_4Ror2W_BASE1 extends MM_4Ror2W_ABSTRACT implements MacroLike {
	@Override public String getAlgo() {
		return "4Ror2W_BASE1";
	}
	
	@Override public String getActualAlgo() {
		return "4Ror2W_BASE1";
	}

	private final MacroLike type1;
	private final int type1_n;
	public final static Roles type1_roles = new Roles("BASE");

    private final NumBanks numBanks;
    private final Double gateCount;
    
	/**
	 * Single entry keyed type1 holding the sub-macro and its count; it is the only input to
	 * equality and hashing.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();


	@Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Only the dynamic-power cache is added to the list; the cached hash code survives
		// cleanup, since it depends only on _types.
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
		// Requires an exact class match, so a subclass instance never equals an instance of this
		// class even when the types match.
		if (getClass() != obj.getClass())
			return false;
		
		MM_4Ror2W_BASE1 other = (MM_4Ror2W_BASE1) obj;
		return _types.equals(other._types);
	}

	public MM_4Ror2W_BASE1(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
	}

	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	@Override public NumBanks getNumBanks() {
		return numBanks;
	}
	
	@Override public Double getGateCount() {
		return gateCount;
	}
	
	@Override public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		// Null means power was never computed or the cache was cleared before reporting.
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
	        
			// The NOOP entry comes from the cell-count breakup alone, with no type1 contribution.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// Write entries scale type1's breakups by a count; the 2W entry, for example, is four
			// copies of type1's 2W breakup.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));
						
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.mult(4, AlgoUtils.dpb(type1, "1W", _c), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(4, AlgoUtils.dpb(type1, "2W", _c), _c));
			
			// Reads scale linearly with the port count: kR is k times type1's 1R breakup, so 3R is
			// three 1R breakups.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.mult(1, AlgoUtils.dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("3R"), AlgoUtils.mult(3, AlgoUtils.dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("4R"), AlgoUtils.mult(4, AlgoUtils.dpb(type1, "1R", _c), _c));
			
			// fill in totals that are missing from the read and write parts
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null) ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			
			// Two threads that miss the cache together may each build and store a result; later
			// calls reuse whichever one was stored.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
		
	@Override
	public Latency getNonFloppedLatency() {
		// With a single level of sub-macro, the latency is exactly type1's.
		return type1.getLatency();
	}
}
