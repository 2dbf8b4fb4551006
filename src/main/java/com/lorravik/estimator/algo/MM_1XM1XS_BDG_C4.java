/*
 * Models a memory macro built from two sub-macros, type1 and type2, each paired with an instance
 * count, and reports its dynamic power, latency, bank count and gate count. The constructor stores
 * the inputs and builds the _types map, and equals and hashCode depend only on that map.
 * getMacroDynamicPower builds read and write breakups for each port capability from the
 * sub-macros' "1R" and "1W" breakups and then derives the totals. The result is cached in _dpRef,
 * which is also exposed through allRefsToCleanupBeforeReporting.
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

import lombok.ToString;

@ToString
public class MM_1XM1XS_BDG_C4 extends MM_1XM1XS_ABSTRACT implements MacroLike {
	private final MacroLike type1;
	private final int type1_n;
	public final static Roles type1_roles = 
			new Roles("TAG");
	private final MacroLike type2;
	private final int type2_n;
	public final static Roles type2_roles = 
			new Roles("BASE");
	
	private final BankCount n;

	private final Words wP;
	private final Bits bytes;
	private final Bits btag;
	private final Bits p;
	private final Bits pecc;
	private final Bits pP;
	private final Bits bP;
	
	private final NumBanks numBanks;
	private final Double gateCount;
	
	/**
	 * Ordered map with "type1" then "type2", each holding a pair of sub-macro and count; it is the
	 * object's whole identity, so it must not change after construction or the cached hash goes
	 * stale.
	 */
	private final LinkedHashMap<String,Utils.Pair<Object,Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public String getAlgo() {
		return "1XM1XS_BDG_C4";
	}

	@Override
	public String getActualAlgo() {
		return "1XM1XS_BDG_C4";
	}


	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Appends _dpRef to the superclass's list so whoever processes these references also
		// reaches the cached power.
		List<AtomicReference<?>> ret = Utils.<AtomicReference<?>>newArrList(super.allRefsToCleanupBeforeReporting());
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
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		MM_1XM1XS_BDG_C4 other = (MM_1XM1XS_BDG_C4) obj;
		// Compares only the sub-macros and their counts; instances that differ in frequency, bits
		// or the other stored sizes still compare equal.
		return _types.equals(other._types);
	}


	public MM_1XM1XS_BDG_C4(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n,
			Words wP, Bits bytes, Bits btag, Bits p, Bits pecc, Bits pP, Bits bP,
			NumBanks numBanks,
			Double gateCount,
			MacroLike type1, int type1_n, MacroLike type2, int type2_n) {
		super(_ar, _ax, f, w, b);
    this.type1 = type1;
		this.type1_n = type1_n;
    this.type2 = type2;
		this.type2_n = type2_n;
		
		this.n = n;
		
		this.wP = wP;
		
		this.bytes = bytes;
		this.btag = btag;
		this.p = p;
		this.pecc = pecc;
		this.pP = pP;
		this.bP = bP;

		this.numBanks = numBanks;
		this.gateCount = gateCount;

		_types = Utils.<String,Utils.Pair<Object,Integer>>newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1,type1_n));
		_types.put("type2", new Utils.Pair<>(type2,type2_n));
	}

	@Override
	public LinkedHashMap<String,Utils.Pair<Object,Integer>> types() {
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

			// The read breakup is four times type1's "1R" breakup plus one type2 "1R"; treating
			// each breakup as a single figure, type1 at 2 and type2 at 5 gives 4*2+5 = 13.
			DynamicPowerBreakup RB = 
				AlgoUtils.add(
						AlgoUtils.mult(4, AlgoUtils.dpb(type1,"1R",_c), _c),
						AlgoUtils.dpb(type2,"1R",_c), _c);

			DynamicPowerBreakup WB = AlgoUtils.add(
					AlgoUtils.dpb(type1,"1W",_c),
					AlgoUtils.dpb(type2,"1W",_c), _c);

			mdyn = mdyn.addForRead(PortCapability.portCap("1XM"), RB);
			// A null write entry leaves this capability with no write breakup, so the totalling
			// loop takes the read side alone and the "1XM" total equals RB.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1XM"), null);

			mdyn = mdyn.addForRead(PortCapability.portCap("1XS"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1XS"), WB);

			mdyn = mdyn.addForRead(PortCapability.portCap("1XM1XS"), RB);
			// This capability reads the full RB but writes only type2's "1W" breakup rather than
			// WB, so its total is RB plus type2's write.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1XM1XS"), 
					AlgoUtils.dpb(type2,"1W",_c));

			// Gives every capability that has no total yet a read-plus-write sum when both exist,
			// otherwise whichever side is non-null, so "1XS" gets WB alone; entries that already
			// have a total are skipped.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) != null) { continue; }
				DynamicPowerBreakup r = mdyn.getForRead(pc);
				DynamicPowerBreakup w = mdyn.getForWrite(pc);
				mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w,_c)));
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	
	@Override
	public Latency getNonFloppedLatency() {
		// Combines the two sub-macros' latencies with AlgoUtils.max; the type counts play no part.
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
