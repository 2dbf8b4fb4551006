/*
 * Computes the dynamic power and latency of a 2RW macro from one component macro, stored with its
 * count as the only entry of _types. Equality and hashing rest on that entry alone, while bank
 * count, gate count and the other constructor values are used only by getters and toString.
 * getMacroDynamicPower maps each port capability onto the component's 1R or 1W cost, doubles them
 * for the two-port cases, fills in totals, and caches the result in _dpRef.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

public class MM_2RW_B740 extends MM_2RW_ABSTRACT implements MacroLike {

	private final MacroLike type1;
	private final int type1_n;

	public static final Roles type1_roles = new Roles("BASE");

	private final BankCount n;

	private final Bits bP;

	private final Words wP;

	private final NumBanks numBanks;

	private final Double gateCount;

	public String getAlgo() {
		return "2RW_B740";
	}

	public String getActualAlgo() {
		return "2RW_B740";
	}
	
	/**
	 * The (component, count) map that decides equals and hashCode. Two instances with the same
	 * component and count are equal whatever their other fields hold.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;
	/**
	 * Caches _types.hashCode() on first use. The cache assumes the map from types() is never
	 * mutated.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	
	/**
	 * Returns the superclass's references plus _dpRef. The hash cache is left out of this list.
	 */
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if ( hashCode == null ) {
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
		// Uses getClass rather than instanceof, so only another MM_2RW_B740 can be equal to this
		// one.
		if (getClass() != obj.getClass())
			return false;
		MM_2RW_B740 other = (MM_2RW_B740) obj;
		return this._types.equals(other._types);
	}

	public MM_2RW_B740(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f, final Words w, final Bits b, final BankCount _n, final Bits _bP, final Words _wP,
			final NumBanks _numBanks, final Double _gateCount, final MacroLike type1, final int type1_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.n = _n;
		this.bP = _bP;
		this.wP = _wP;
		this.numBanks = _numBanks;
		this.gateCount = _gateCount;
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Pair<Object, Integer>(this.type1, this.type1_n));		
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return _types;
	}
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if ( mdyn == null ) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = this.getCellCountBreakup();
			// NOOP gets a breakup built only from the cell-count breakup, with no component read
			// or write cost.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Suppose the component's 1R breakup is 2 and its 1W breakup is 4, and mult scales
			// arithmetically. Then 1R reads cost 2, 1W writes cost 4, 2R reads cost 4 and 2W
			// writes cost 8.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(this.type1, "1R", _c));
			// A null side marks a direction the capability does not use. The totals loop then
			// keeps only the other side.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(this.type1, "1W", _c));
			// 1R1W uses the 1R cost for reading and the 1W cost for writing, so its total below is
			// 2 + 4 = 6 in the example.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(this.type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(this.type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.mult(2, AlgoUtils.dpb(this.type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.mult(2, AlgoUtils.dpb(this.type1, "1W", _c), _c));
			// assumes total = read + write for all commands
			for (PortCapability pc : mdyn.portCapSet()) {
				// Only capabilities without an existing total are filled. The total is read plus
				// write, or the single non-null side, or null when both sides are null.
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			// Set once the whole structure is complete. Racing first callers may each compute it,
			// and the last one stored is kept.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// Passes the component's latency through unchanged.
		return this.type1.getLatency();
	}

	@Override
	public String toString() {
		// The printed caches show null until hashCode or getMacroDynamicPower has stored a value,
		// because AtomicReference.toString prints the held value.
		return "MM_2RW_B740(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", bP=" + this.bP + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount="
				+ this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
