/*
 * Models a "1R2M1D" macro built from two sub-macro arrays, type1 and type2, each paired with a
 * count. Bank count and gate count are supplied to the constructor and returned as given. On first
 * request, dynamic power for each port combination is derived from three breakups. RB comes from
 * type1 reads, DQ from type2 writes, and WB from type1 writes plus type2 reads. The result is kept
 * in _dpRef, which allRefsToCleanupBeforeReporting exposes. Non-flopped latency is the sum of both
 * arrays' latencies, and equality and hash code depend only on the _types map of the two (array,
 * count) pairs.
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

public class MM_1R2M1D_Z73 extends MM_1R2M1D_ABSTRACT implements MacroLike {

	/**
	 * First sub-macro array. Its "1R" power forms RB and its "1W" power is one half of WB.
	 */
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public final static Roles       type1_roles     = new Roles("BASE");

	/**
	 * Second sub-macro array. Its "1W" power forms DQ and its "1R" power is the other half of WB.
	 */
	private final MacroArray<MacroLike> type2;
	private final int type2_n;
	public final static Roles       type2_roles     = new Roles("UNDEFINED");
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits bPP;
	private final Bits bPPP;
	private final NumBanks      numBanks;
	private final Double        gateCount;
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
        	/**
        	 * Holds the hash of _types after the first hashCode call, so the map is hashed once.
        	 */
        	private final AtomicReference<Integer>           _hashCodeRef     = new AtomicReference<>();
		/**
		 * Holds the dynamic power built by getMacroDynamicPower; it stays empty until that method
		 * first runs.
		 */
		private final AtomicReference<MacroDynamicPower> _dpRef     = new AtomicReference<>();

	@Override
	public java.lang.String getAlgo() {  return "1R2M1D_Z73"  ;	}

	@Override
	public java.lang.String getActualAlgo() {  return "1R2M1D_Z73"  ;	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Adds the dynamic power cache to the superclass's references.
		ret.add(_dpRef);
		return ret;
	}

	//Object

	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			// Derived from _types, the same data equals compares, so equal objects hash alike as
			// long as _types is unchanged.
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Comparing exact classes means no subclass instance ever equals an MM_1R2M1D_Z73.
		if (getClass() != obj.getClass()) return false;
		final MM_1R2M1D_Z73 other = (MM_1R2M1D_Z73) obj;
		return _types.equals(other._types);
	}

	//constructor

	public MM_1R2M1D_Z73(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Bits bPP, Bits bPPP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroArray<MacroLike> type2, int type2_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.bPP = bPP;
		this.bPPP = bPPP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		_types = Utils.newLinkedHashMap();
		// The LinkedHashMap keeps type1 before type2, which fixes the order types() reports them
		// in.
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {  return _types;	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			
			CellCountBreakup _c = getCellCountBreakup();

			// The "NOOP" entry gets a breakup built from the cell count alone.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup DQ = AlgoUtils.dpb(type2, "1W", _c);
			// WB is built from the write cost of type1 and the read cost of type2.
			DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1R", _c), _c);
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1M"), WB);
			// Each M port adds one WB. For example, "2M1D" is DQ plus twice WB, and "1R2M1D" is RB
			// plus DQ plus twice WB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2M"), AlgoUtils.mult(2, WB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1D"), DQ);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1M1D"), AlgoUtils.add(DQ, WB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2M1D"), AlgoUtils.add(DQ, AlgoUtils.mult(2, WB, _c), _c));
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1M"), AlgoUtils.add(RB, WB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2M"), AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1D"), AlgoUtils.add(RB, DQ, _c));
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1M1D"), AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), WB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2M1D"), AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), (AlgoUtils.mult(2, WB, _c)), _c));
			
			// Fill in any missing totals from the read and write breakups
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : (r.add(w, _c)))));
				}
			}
			// Later calls return this same object until the reference is cleared.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {   return AlgoUtils.add(type1.getLatency(), type2.getLatency());	}

	public java.lang.String toString() {
		// Includes the results of getNumBanks and getGateCount and the contents of both atomic
		// references.
		return "MM_1R2M1D_Z73(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n
				+ ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", bPP=" + this.bPP + ", bPPP=" + this.bPPP + ", numBanks="
				+ this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef="
				+ this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {  return numBanks;	}

	@Override
	public Double getGateCount() {  return gateCount;	}

}
