/*
 * Models a memory macro built from an array of type1 sub-macros plus one type2 sub-macro. The
 * constructor stores the parts and keys them in _types, and equals and hashCode depend on that map
 * alone. getMacroDynamicPower builds power figures for the 1R through 4R and 1W capabilities from
 * the sub-macros' 1R and 1W breakups. It computes them on first use and caches the result in
 * _dpRef. Latency is the larger of the two sub-macro latencies; bank count and gate count are
 * returned as given.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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
@lombok.EqualsAndHashCode(callSuper = false)
public class MM_4Ror1W_A195 extends MM_4Ror1W_ABSTRACT implements MacroLike {
	// Type 1
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	// Type 2
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE");

	private final BankCount n;

	private final WordsArray ws;

	private final Bits bP ;
	private final Words wP;

	private final NumBanks numBanks;
	private final Double gateCount;
	
	/**
	 * Insertion-ordered map from role key to a (sub-macro, count) pair. Only equals and hashCode
	 * read it, so two instances that differ only in n, ws, bP, wP, numBanks, gateCount or the
	 * superclass frequency, words or bits still compare equal.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types ;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * Cached dynamic power. A null value makes getMacroDynamicPower compute it again.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	
	@Override
	public String getAlgo() {
		return "4Ror1W_A195";
	}
	@Override
	public String getActualAlgo() {
		return "4Ror1W_A195";
	}
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Copies the superclass list and adds _dpRef to it, so the cached power is among the
		// references to clear. Once that reference is null, the next getMacroDynamicPower call
		// rebuilds the power.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// Computed once from _types and then reused, so it reflects the map's contents at the
		// first call. Concurrent first calls each compute and store the same value while _types is
		// unchanged.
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
		// Requires the exact same class, so a subclass instance is never equal to this one, even
		// with equal _types.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MM_4Ror1W_A195 other = (MM_4Ror1W_A195) obj;
		return _types.equals(other._types);
	}
		
	public MM_4Ror1W_A195(AlgoRunner _ar, AlgoContext _ax, 
	        Frequency f, Words w, Bits b,
	        BankCount n, WordsArray ws, Bits bP, Words wP, 
	        NumBanks numBanks, Double gateCount,
	        MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n) {
		super(_ar, _ax, f, w, b);
		
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.n = n;
		
		this.ws = ws;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
		// type1 is inserted before type2, and LinkedHashMap keeps that order when iterated. Map
		// equality compares entries, so both pairs must match for two instances to be equal.
		_types = Utils.newLinkedHashMap(); 
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
        _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// Single-access read and write breakups for type1 and type2, each computed against the
			// same cell-count breakup _c.
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c);
					
	        DynamicPowerBreakup R1 = RB;
	        // R2 = RB + mult(sub(n, 1), RB) + RC. W has the same middle term but starts from WB
	        // and ends with WC.
	        DynamicPowerBreakup R2 = AlgoUtils.add(AlgoUtils.add(R1, AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c), RC, _c);
            DynamicPowerBreakup W  = AlgoUtils.add(AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c), WC, _c);
	        
	        mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), R1);
	        // Read capabilities are built from the two paths: 2R = RB + RB, 3R = RB + R2, and 4R =
	        // R2 + R2. Expanded, 4R is 2·RB + 2·mult(sub(n, 1), RB) + 2·RC.
	        mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(R1, R1, _c));
	        mdyn = mdyn.addForTotal(PortCapability.portCap("3R"), AlgoUtils.add(R1, R2, _c));
	        mdyn = mdyn.addForTotal(PortCapability.portCap("4R"), AlgoUtils.add(R2, R2, _c));
	        mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), W);
			
			// Fills in any capability that still has no total, using its read and write breakups.
			// It takes the write alone if the read is null, the read alone if the write is null,
			// and their sum otherwise.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
				}
			}
			
			// Set only after every capability has been handled. Concurrent first callers may each
			// build a result, and the last one stored remains.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		return AlgoUtils.max(type1.getLatency(), type2.getLatency());
	}

	@Override
	public NumBanks getNumBanks() {
		return numBanks;
	}

	@Override
	public Double getGateCount() {
		return gateCount;
	}
}
