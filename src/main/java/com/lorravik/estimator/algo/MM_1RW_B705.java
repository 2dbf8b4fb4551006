/*
 * Models a macro whose cost comes from a count of one inner macro, type1. The single type1 entry
 * in _types is the only thing equality and the cached hash code look at. Dynamic power is built
 * once, on the first request, from type1's read cost on 1R and write cost on 1W, and then held in
 * _dpRef. _dpRef is added to the references handed out for clearing before reporting. Non-flopped
 * latency is type1's latency.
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

public class MM_1RW_B705 extends MM_1RW_ABSTRACT implements MacroLike {
	private final MacroLike type1;
	private final int type1_n;
	/**
	 * Role label for the type1 slot, shared by every instance.
	 */
	public static final Roles type1_roles = new Roles("BASE");
	private final BankCount n;
	private final Bits bP;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	@Override public String getAlgo() { return "1RW_B705"; }
	@Override public String getActualAlgo() { return "1RW_B705"; }
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Copies the inherited list and adds the power cache, so the memoized result is cleared
		// along with the superclass's references.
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
		// Requires an exact class match, so a subclass, or another 1RW macro with the same types,
		// never compares equal.
		if (getClass() != obj.getClass())
			return false;
		MM_1RW_B705 other = (MM_1RW_B705) obj;
		// Only _types is compared: n, bP, wP, numBanks, gateCount and the frequency, words and
		// bits given to the superclass do not affect equality.
		return _types.equals(other._types);
	}
	public MM_1RW_B705(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Bits bP,
			Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.n = n;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		// Ordered map with one entry, keyed "type1", that pairs the inner macro with its count.
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
	}
	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	/**
	 * Builds the per-capability power table on the first call and returns the cached table after
	 * that; two concurrent first calls may each build one, and the last set wins.
	 */
	@Override public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			// The NOOP capability gets a breakup from cell counts only, with no type1
			// contribution.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// 1R takes its read power from type1's "1R" figure and has an explicit null write
			// part; 1W is the mirror, with a null read part and type1's "1W" write power.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
			// Gives each capability that has no total one made from its parts. For example, 1R has
			// read r and write null, so its total is r; 1W's total is its write part; only a
			// capability with both parts gets r.add(w, _c).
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
	 * The latency is taken unchanged from the single inner macro.
	 */
	@Override public Latency getNonFloppedLatency() { return type1.getLatency(); }
	@Override public String toString() {
		return "MM_1RW_B705(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", bP="
				+ this.bP + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount="
				+ this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef="
				+ this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}
}
