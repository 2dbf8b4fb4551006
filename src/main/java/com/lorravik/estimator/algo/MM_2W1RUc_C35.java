/*
 * Models a 2W1RUc macro built from type1_n copies of one base macro, type1, and derives its
 * per-port dynamic power from type1's 1R and 1W figures. The constructor stores the sizing values
 * and records type1 with its count in _types. That map alone drives types(), equals and the cached
 * hash. getMacroDynamicPower builds the port table once and caches it in _dpRef, which
 * allRefsToCleanupBeforeReporting exposes along with the parent's references. Latency is taken
 * directly from type1.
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

public class MM_2W1RUc_C35 extends MM_2W1RUc_ABSTRACT implements MacroLike {
	
	private final MacroLike type1;
	private final int type1_n;
	
	/**
	 * Static Roles labelled BASE, one instance shared by every object of this class.
	 */
	public final static Roles type1_roles = new Roles("BASE");
	
	private final BankCount n;
	private final Bits bP;
	private final Bits bPP;
	private final NumBanks numBanks;
	private final Double gateCount;
	
	/**
	 * Holds the single key type1, mapped to the base macro and its count. It is the only input to
	 * equals and hashCode, so two instances with the same base macro and count compare equal
	 * whatever n, bP, bPP, numBanks or gateCount hold.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	@Override public String getAlgo() {
		return "2W1RUc_C35";
	}
	
	@Override public String getActualAlgo() {
		return "2W1RUc_C35";
	}

	@Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds _dpRef to the parent's list so that code resetting these references before
		// reporting also resets the cached power table; _hashCodeRef is not added.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	@Override public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// The hash of _types is computed on the first call and then reused from _hashCodeRef.
		if(hashCode == null) {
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
		if (getClass() != obj.getClass())
			return false;
		MM_2W1RUc_C35 other = (MM_2W1RUc_C35) obj;
		return _types.equals(other._types);
	}
	
	public MM_2W1RUc_C35(AlgoRunner ar, AlgoContext ax, Frequency f, Words w, Bits b, BankCount n, Bits bP, Bits bPP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
		super(ar, ax, f, w, b);
		
		this.type1 = type1;
		this.type1_n = type1_n;
		
		this.n = n;
		this.bP = bP;
		this.bPP = bPP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();			
	@Override public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn == null) {
			mdyn = new MacroDynamicPower();
			
			CellCountBreakup _c = getCellCountBreakup();
			// NOOP gets its total straight from the cell count breakup with no read or write part,
			// so the totals loop below skips it.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			
			// A 1RU read is charged as three times the base read breakup combined with one base
			// write, all through AlgoUtils with the same cell count breakup _c.
			DynamicPowerBreakup g1RU = AlgoUtils.add(AlgoUtils.mult(3, RB, _c), WB, _c);
			DynamicPowerBreakup g1W = WB;
			DynamicPowerBreakup g2W = AlgoUtils.mult(2, WB, _c);
			
			// A null entry marks a side with no activity. 1W and 2W carry only a write figure and
			// 1RU only a read figure. The combined ports pair the 1RU read with the 1W or 2W
			// write.
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), g1W);
			
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), g2W);
			
			mdyn = mdyn.addForRead(PortCapability.portCap("1RU"), g1RU);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1RU"), null);
			
			mdyn = mdyn.addForRead(PortCapability.portCap("1W1RU"), g1RU);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W1RU"), g1W);
			
			mdyn = mdyn.addForRead(PortCapability.portCap("2W1RU"), g1RU);
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W1RU"), g2W);
			
			// Computed Totals
			for(PortCapability pc : mdyn.portCapSet()) {
				// Each port without an explicit total gets read plus write, or the single non-null
				// side; for example, 1W totals g1W and 2W1RU totals g1RU added to g2W.
				if(mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			
			// Caches the finished table so later calls return the same object until the reference
			// is cleared.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override public NumBanks getNumBanks() {
		return numBanks;
	}

	@Override public Double getGateCount() {
		return gateCount;
	}
	
	@Override public Latency getNonFloppedLatency() {
		// Equals the base macro's latency, whatever the number of copies.
		return type1.getLatency();
	}

	@Override public String toString() {
		// Prints both cache references as well, so the text changes once the hash or the power
		// table has been computed.
		return "MM_2W1RUc_C35(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", bP=" + this.bP + ", bPP=" + this.bPP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}
}
