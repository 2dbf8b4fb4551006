/*
 * Models a macro whose cost comes from a count of one library macro, type1. Equality and the
 * cached hash code depend only on the single type1 entry in _types. Unlike the split read/write
 * form, dynamic power is set directly as totals on 1R and 1W, from type1's "1R" and "1W" figures.
 * The table is built on the first request and cached in _dpRef, which is handed out for clearing
 * before reporting. Latency is type1's latency.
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

public class MM_1RW_LIB extends MM_1RW_ABSTRACT implements MacroLike {
	private final MacroLike type1;
	private final int type1_n;
	/**
	 * Role label for the type1 slot, shared by every instance.
	 */
	public static final Roles type1_roles = new Roles("BASE");
	private final NumBanks numBanks;
	private final Double gateCount;
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	@Override public String getAlgo() { return "1RW_LIB"; }
	@Override public String getActualAlgo() { return "1RW_LIB"; }
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Copies the inherited list and adds the power cache, so the memoized table is reset with
		// the superclass's references.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	/**
	 * Memo for hashCode; it stays null until the first call stores the hash of _types.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	@Override public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode.intValue();
	}
	@Override public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass, or another 1RW macro with equal types, is
		// never equal.
		if (getClass() != obj.getClass())
			return false;
		MM_1RW_LIB other = (MM_1RW_LIB) obj;
		// Only _types is compared; numBanks, gateCount and the superclass's frequency, words and
		// bits play no part.
		return _types.equals(other._types);
	}
	public MM_1RW_LIB(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b,
			NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		// Ordered map with one entry, keyed "type1", that pairs the library macro with its count.
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
	}
	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	/**
	 * Builds the table once; concurrent first calls may each build one, and the last stored wins.
	 */
	@Override public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Each figure is stored straight as a total, without read or write parts.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
			// Covers any capability still lacking a total. It uses the read part if there is no
			// write part, the write part if there is no read part, and sums the two when both
			// exist.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, _c)));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	@Override public NumBanks getNumBanks() { return numBanks; }
	@Override public Double getGateCount() { return gateCount; }
	/**
	 * The latency is taken unchanged from the library macro.
	 */
	@Override public Latency getNonFloppedLatency() { return type1.getLatency(); }
	@Override public String toString() {
		return "MM_1RW_LIB(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", numBanks="
				+ this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types
				+ ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}
}
