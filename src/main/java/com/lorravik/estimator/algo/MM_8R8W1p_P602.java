/*
 * Models one macro variant built from an array of sub-macros, type1, and reports its bank count,
 * gate count and dynamic power per port mode. The constructor stores the sizing values and records
 * type1 with its count in _types, and only _types decides equals and hashCode.
 * getMacroDynamicPower builds the power table from one type1 read and one type1 write on its first
 * call and caches it in _dpRef. allRefsToCleanupBeforeReporting exposes _dpRef to the cleanup
 * step.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import lombok.ToString;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

@ToString()
public class MM_8R8W1p_P602 extends MM_8R8W1p_ABSTRACT implements MacroLike {
	/**
	 * getAlgo and getActualAlgo return the same name because no delegate macro is involved here.
	 */
	@Override
	public String getAlgo() {
		return "8R8W1p_P602";
	}
	@Override
	public String getActualAlgo() {
		return "8R8W1p_P602";
	}
	/**
	 * Extends the parent's list with _dpRef so that the cached power table is among the refs
	 * handled before reporting.
	 */
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	/**
	 * Sub-macro array whose read and write breakups and latencies feed every power total and the
	 * non-flopped latency.
	 */
	private final MacroArray<MacroLike> type1;
	final private int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;
	
	@Override
	public NumBanks getNumBanks() {
		return numBanks;
	}
	@Override
	public Double getGateCount() {
		return gateCount;
	}
	
	private final NumBanks numBanks;
	private final Double gateCount;
	
	/**
	 * Holds one entry keyed "type1" with the array and its count. Two instances with the same pair
	 * compare equal even when frequency, words, bits, n, ws, bP, wP, numBanks or gateCount differ.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    /**
     * Stores the hash of _types after the first call, so later calls return it without walking the
     * map again.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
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
		// Requires the exact same class, so an instance of a subclass never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
        MM_8R8W1p_P602 other = (MM_8R8W1p_P602) obj;
        return _types.equals(other._types);
	}
	
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    
	public MM_8R8W1p_P602(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
			BankCount n,
			WordsArray ws,
			Bits bP,
			Words wP,
			NumBanks numBanks,
			Double gateCount,
			MacroArray<MacroLike> type1, int type1_n) {
		super(ar, ax, frequency, words, bits);
  		this.type1 = type1; this.type1_n = type1_n;
 		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		_types = newLinkedHashMap();
		_types.put("type1", new Pair<>(type1, type1_n));
	}

	public LinkedHashMap<String, Pair<Object, Integer>> types() { return _types; }
	/**
	 * Each total is scaled and summed from RB and WB with the same cellCount. The finished table
	 * is stored in _dpRef so later calls skip the work.
	 */
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup cellCount = getCellCountBreakup();
			
			// NOOP gets a breakup built from cellCount alone, with no read or write part added to
			// it.
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(cellCount));
			DynamicPowerBreakup RB = dpb(type1, "1R", cellCount);
			DynamicPowerBreakup WB = dpb(type1, "1W", cellCount);

			mdyn = mdyn.addForTotal(portCap("1R"), RB);
			mdyn = mdyn.addForTotal(portCap("1W"), WB);
			// One read plus one write gives 1R1W. The 2W and 1R2W lines below scale the write part
			// by 2 in the same way.
			mdyn = mdyn.addForTotal(portCap("1R1W"), add(RB, WB, cellCount));
			mdyn = mdyn.addForTotal(portCap("2W"), mult(2, WB, cellCount));
			// For example, if RB held 3 and WB held 5 for some component, 1R2W would hold 3 + 2×5
			// = 13.
			mdyn = mdyn.addForTotal(portCap("1R2W"), add(RB, mult(2, WB, cellCount), cellCount));

			// fill in missing totals from the read and write parts
			for (PortCapability pc : mdyn.portCapSet()) {
				// Only modes without a total are filled. With both a read and a write part the
				// total is their sum, with one part it is that part, and with neither it stays
				// null.
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, ((r == null) ? w : ((w == null) ? r : r.add(w, cellCount))));
				}
			}
			// The table is cached only after every total is set, so the next call returns this
			// same object.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	/**
	 * The non-flopped latency is the max of the latencies that type1 reports.
	 */
	public Latency getNonFloppedLatency() {
		return max(type1.getLatency());
	}
}
