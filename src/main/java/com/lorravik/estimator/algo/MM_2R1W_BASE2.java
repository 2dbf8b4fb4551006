/*
 * Models a 2R1W macro whose dynamic power for each port capability is the base macro type1's own
 * total for that same capability, with no separate read or write figures. Equality and the hash
 * code rely only on the _types map of type1 and its count. The table is built lazily in
 * getMacroDynamicPower and held in _dpRef, which allRefsToCleanupBeforeReporting exposes for
 * clearing. Latency comes from type1, and the bank count and gate count come from the constructor.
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

import lombok.ToString;

@ToString
public class MM_2R1W_BASE2 extends MM_2R1W_ABSTRACT implements MacroLike {

	@Override
	public String getAlgo() {
		return "2R1W_BASE2";
	}

	@Override
	public String getActualAlgo() {
		return "2R1W_BASE2";
	}

	/**
	 * Base macro supplying latency and per-capability power; type1_n is only recorded in _types.
	 */
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	private final NumBanks numBanks;

	private final Double gateCount;

	/**
	 * Holds the single entry "type1" mapped to (type1, type1_n), which is the sole input to
	 * types(), equals and hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds _dpRef to the parent's refs so the cached table is rebuilt after clearing.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		// computed from _types once and cached
		Integer hashCode = _hashCodeRef.get();
		// Only the constructor fills _types, so concurrent first calls store an identical value.
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match: a different variant with the same _types is not equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MM_2R1W_BASE2 other = (MM_2R1W_BASE2) obj;
		return _types.equals(other._types);
	}

	public MM_2R1W_BASE2(

			AlgoRunner ar,

			AlgoContext ax,

			Frequency frequency,

			Words words, Bits bits,

			NumBanks numBanks,

			Double gateCount,

			MacroLike type1,

			int type1_n) {
		super(ar, ax, frequency, words, bits);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1,type1_n));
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
			CellCountBreakup _c = getCellCountBreakup();
			// NOOP is set first from an empty breakup over the cell counts.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Each capability takes the base macro's figure for the same capability name as its
			// total, so 1R1W and 2R1W use the base's combined figures rather than a sum of
			// separate read and write parts.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R1W", _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R1W", _c));
			// Reaches only capabilities still without a total, deriving it from read plus write or
			// from whichever side exists; none of the entries above set a read or write side.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
				}
			}
			// Cached only after the table is complete.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}


	@Override
	public Latency getNonFloppedLatency() {
		// The base macro's latency is returned unchanged.
		Latency base = type1.getLatency();
		return base;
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
