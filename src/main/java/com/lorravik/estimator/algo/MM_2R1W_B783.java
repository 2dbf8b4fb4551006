/*
 * Models a 2R1W macro that is built from one base macro, type1, whose latency and per-port dynamic
 * power it reuses directly. Equality and the hash code depend only on the _types map, which holds
 * type1 and its count, so two instances with the same base and count are equal even when
 * frequency, banks or gate count differ. The dynamic power table is built on the first call to
 * getMacroDynamicPower and kept in _dpRef. allRefsToCleanupBeforeReporting exposes _dpRef so the
 * table can be cleared and rebuilt later.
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
public class MM_2R1W_B783 extends MM_2R1W_ABSTRACT implements MacroLike {

	@Override
	public String getAlgo() {
		return "2R1W_B783";
	}

	@Override
	public String getActualAlgo() {
		return "2R1W_B783";
	}

	/**
	 * Base macro whose latency and per-port power figures are reused; type1_n is its instance
	 * count, which only feeds _types here.
	 */
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	private final Bits bP;

	private final Words wP;

	private final NumBanks numBanks;

	private final Double gateCount;

	/**
	 * Holds a single entry, "type1" mapped to (type1, type1_n), and is the only input to types(),
	 * equals and hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// The parent's refs plus _dpRef, so the cached power table can be cleared; _hashCodeRef is
		// not listed and keeps its value.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		// computed from _types once and cached
		Integer hashCode = _hashCodeRef.get();
		// Only the constructor fills _types here, so concurrent first calls compute and store the
		// same value.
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
		// Exact class match: another macro class with an identical _types map is still not equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MM_2R1W_B783 other = (MM_2R1W_B783) obj;
		return _types.equals(other._types);
	}

	public MM_2R1W_B783(

			AlgoRunner ar,

			AlgoContext ax,

			Frequency frequency,

			Words words, Bits bits,

			Bits bP,

			Words wP,

			NumBanks numBanks,

			Double gateCount,

			MacroLike type1,

			int type1_n) {
		super(ar, ax, frequency, words, bits);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.bP = bP;
		this.wP = wP;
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
			// NOOP gets its total up front from an empty breakup over the cell counts, so the fill
			// loop below skips it.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Reads map to the base macro's 1R or 2R figure and writes to its 1W figure; null
			// marks a side the capability does not have.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));
			// Derives each missing total from its sides: read plus write when both exist,
			// otherwise whichever side is non-null. For example, 2R1W gives dpb(type1,"2R") +
			// dpb(type1,"1W"), while 1R gives its read alone.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
				}
			}
			// Stored only once fully built; concurrent first calls may each build a table, and the
			// last set wins.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}


	@Override
	public Latency getNonFloppedLatency() {
		// No stages are added on top of the base macro's latency.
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
