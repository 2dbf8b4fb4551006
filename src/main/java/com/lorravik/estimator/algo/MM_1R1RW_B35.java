/*
 * Models a 1R1RW macro made of one sub-macro, type1, paired with a count. Dynamic power is
 * recorded for each port capability as separate read and write breakups taken from type1. Each
 * capability's total is then formed by summing the two sides, and the result is cached in _dpRef
 * until that reference is empty. Latency is type1's own latency, and equality and hashing depend
 * only on the type1-to-count map.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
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

import lombok.Getter;
import lombok.ToString;

@ToString
public class MM_1R1RW_B35 extends MM_1R1RW_ABSTRACT implements MacroLike {
	
	private final MacroLike type1;
	private final int type1_n;
	@SuppressWarnings({"unchecked", "rawtypes"})
	public final static Roles type1_roles = new Roles("BASE");

	private final BankCount n;
	private final Bits bP;
	private final Words wP;
	
	@Getter
	private final NumBanks numBanks;
	@Getter
	private final Double gateCount;
	
	/**
	 * Single entry "type1" mapped to (sub-macro, count); it is the only input to hashCode and
	 * equals, so n, bP and wP do not affect equality.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	// lazily cached hash code
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	
	/**
	 * Cached dynamic power; an empty reference makes getMacroDynamicPower rebuild and store it.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	@Override
	public String getAlgo() {
		return "1R1RW_B35";
	}
	
	@Override
	public String getActualAlgo() {
		return "1R1RW_B35";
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
		// Two threads may both compute, but they store the same value taken from _types.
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
		
		MM_1R1RW_B35 other = (MM_1R1RW_B35) obj;

		return _types.equals(other._types);
	}
	
	public MM_1R1RW_B35(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, Bits bP, Words wP, NumBanks numBanks, Double gateCount, 
			MacroLike type1, int type1_n) {
		super(ar, ax, frequency, words, bits);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.n = n;
		this.bP = bP;
		this.wP = wP;
		
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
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
			
			// For a pure read port, the unused write side is stored as null, so the totals loop
			// takes the read side alone.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", cellCount));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", cellCount));

			// 1R1W keeps both sides, so its total becomes type1's 1R breakup plus its 1W breakup.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", cellCount));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", cellCount));

			// Two reads cost twice one type1 read; for example, if a 1R breakup is R, both the 2R
			// read and the 2R total are 2R, because the write side is null.
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", cellCount), cellCount));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);

			// A capability without a total gets read plus write, or whichever side is not null.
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
		// With only one sub-macro, its latency is the macro's non-flopped latency.
		return type1.getLatency();
	}

}
