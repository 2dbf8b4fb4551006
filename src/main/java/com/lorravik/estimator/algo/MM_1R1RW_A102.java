/*
 * Models a 1R1RW macro built from two sub-macros, an array of type1 and a single type2, each
 * paired with a count. Dynamic power for each port capability is built once from the sub-macros'
 * single-port read and write breakups, with the bank count n scaling type1's read. The result is
 * cached in _dpRef, and an empty reference makes the next call rebuild it. Latency is the larger
 * of the two sub-macro latencies, and equality and hashing depend only on the type-to-count map
 * built in the constructor.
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

import lombok.Getter;
import lombok.ToString;

@ToString
public class MM_1R1RW_A102 extends MM_1R1RW_ABSTRACT implements MacroLike {
	
	/**
	 * Sub-macro array whose single-port read breakup is multiplied by the bank count in the
	 * multi-port power formulas.
	 */
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	@SuppressWarnings({"unchecked", "rawtypes"})
	public final static Roles type1_roles = new Roles("BASE");
	
	/**
	 * Second sub-macro, whose read and write breakups are each added once to the multi-port
	 * totals.
	 */
	private final MacroLike type2;
	private final int type2_n;
	@SuppressWarnings({"unchecked", "rawtypes"})
	public final static Roles type2_roles = new Roles("BASE");

	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;
	
	@Getter
	private final NumBanks numBanks;
	@Getter
	private final Double gateCount;
	
	/**
	 * Maps "type1" and "type2" to (sub-macro, count) pairs. This map is the only input to hashCode
	 * and equals, so n, ws, bP and wP do not affect equality.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	// lazily cached hash code
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	
	/**
	 * Cached dynamic power; while it is empty, getMacroDynamicPower computes the value again and
	 * stores it.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	@Override
	public String getAlgo() {
		return "1R1RW_A102";
	}
	
	@Override
	public String getActualAlgo() {
		return "1R1RW_A102";
	}
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds _dpRef to the inherited list so the cached power is handed back with the
		// superclass's references.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode() {
		// Two threads may both see null and compute, but both store the same value taken from
		// _types, so the race only repeats work.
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
		
		MM_1R1RW_A102 other = (MM_1R1RW_A102) obj;

		return _types.equals(other._types);
	}
	
	public MM_1R1RW_A102(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount, 
			MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n) {
		super(ar, ax, frequency, words, bits);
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
		
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
		_types.put("type2", new Utils.Pair<>(type2, type2_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup cellCount = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(cellCount));
			
			// Single-port read and write breakups of each sub-macro, the building blocks of every
			// total below.
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", cellCount);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", cellCount);
			DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", cellCount);
			DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", cellCount);
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);
			// Worked example with n = 4: 2R = 4·RB + RC, 1W = WB + 3·RB + WC, and 1R1W = RB + WB +
			// 3·RB + WC + RC, where sub(n,1) gives the 3.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(AlgoUtils.mult(n, RB, cellCount), RC, cellCount));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(n,1), RB, cellCount), cellCount), WC, cellCount));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RB, WB, cellCount), AlgoUtils.mult(ArithUtils.sub(n,1), RB, cellCount), cellCount), WC, cellCount), RC, cellCount));

			// A capability that still has no total gets its read plus its write, or just the side
			// that is not null.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null ? w : ((w == null) ? r : r.add(w, cellCount))));
				}
			}
			
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// The slower of the two sub-macros sets the non-flopped latency.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency());
	}

}
