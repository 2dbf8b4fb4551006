/*
 * Models a 2R3W macro made of a single inner macro, type1, with multiplicity type1_n. Dynamic
 * power per port capability and latency are derived from type1, and equals and hashCode look only
 * at the type1 pair. The power map is assembled on the first getMacroDynamicPower call and stored
 * in _dpRef, and the hash code is stored in _hashCodeRef after its first computation.
 * allRefsToCleanupBeforeReporting exposes the power cache alongside the parent's references.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.CellCountBreakup;
import com.lorravik.estimator.common.DynamicPowerBreakup;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroDynamicPower;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.Words;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MM_2R3W_B784 extends MM_2R3W_ABSTRACT implements MacroLike {

	public String getAlgo() {
		return "2R3W_B784";
	}

	public String getActualAlgo() {
		return "2R3W_B784";
	}

	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Appends _dpRef to the parent's references. Once it is cleared, getMacroDynamicPower
		// recomputes the map on its next call.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	public MM_2R3W_B784(AlgoRunner _ar, AlgoContext _ax, 
		com.lorravik.estimator.common.Frequency f,
		com.lorravik.estimator.common.Words w, com.lorravik.estimator.common.Bits b, com.lorravik.estimator.common.Bits bP,
		com.lorravik.estimator.common.Words wP,
		NumBanks numBanks, Double gateCount,
		MacroLike type1
		,int type1_n
	) {
		// Only frequency, words and bits reach the parent. The remaining arguments are stored
		// locally and are ignored by equals and hashCode.
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types = Utils.newLinkedHashMap();
		// This single-entry map, keyed "type1" and holding type1 with its count, decides equality.
		// Instances that differ only in bP, wP, numBanks or gateCount are equal.
		this._types.put("type1", new Utils.Pair<>(type1, type1_n));
	}

	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return this._types;
	}

	public MacroDynamicPower getMacroDynamicPower() {
		// Returns the stored map if present. Otherwise it builds the map, stores it, and returns
		// it.
		MacroDynamicPower mdyn = this._dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = getCellCountBreakup();

			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Single-direction capabilities use type1's breakup for the same key on their one
			// active side and null on the other.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(this.type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(this.type1, "2R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(this.type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(this.type1, "2W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.dpb(this.type1, "3W", _c));
			// Combined capabilities pair the read key with the write key. For example, 2R1W reads
			// with 2R and writes with 1W.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(this.type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(this.type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(this.type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(this.type1, "2W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), AlgoUtils.dpb(this.type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.dpb(this.type1, "3W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(this.type1, "2R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(this.type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), AlgoUtils.dpb(this.type1, "2R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(this.type1, "2W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R3W"), AlgoUtils.dpb(this.type1, "2R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R3W"), AlgoUtils.dpb(this.type1, "3W", _c));

			// Fill in missing totals by combining read and write contributions
			for (PortCapability pc : mdyn.portCapSet()) {
				// Capabilities that already have a total keep it. Otherwise the total is whichever
				// of read and write is non-null, or read.add(write) when both exist. For example,
				// 1R1W totals to the 1R breakup added to the 1W breakup, while 3W totals to the 3W
				// write breakup alone.
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, _c)));
				}
			}
			this._dpRef.set(mdyn);
		}
		return mdyn;
	}

	public Latency getNonFloppedLatency() {
		// The latency is type1's own, with no flop stage added.
		return this.type1.getLatency();
	}

	public String toString() {
		return "MM_2R3W_B784(" + "type1=" + this.type1 + ", " + "type1_n=" + this.type1_n + ", " + "bP=" + this.bP
				+ ", " + "wP=" + this.wP + ", " + "numBanks=" + getNumBanks() + ", " + "gateCount=" + getGateCount()
				+ ", " + "_types=" + this._types + ", " + "_hashCodeRef=" + this._hashCodeRef + ", " + "_dpRef="
				+ this._dpRef + ")";
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		MM_2R3W_B784 other = (MM_2R3W_B784) obj;
		// getClass equality excludes subclasses and other algorithms, leaving only the type1 pair
		// to compare.
		return _types.equals(other._types);
	}

	public int hashCode() {
		Integer hashCode = this._hashCodeRef.get();
		if (hashCode == null) {
			// Cached after the first call. It is consistent with equals since both derive from
			// _types alone.
			hashCode = _types.hashCode();			
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	/**
	 * A static role set naming BASE as the role of the type1 slot.
	 */
	public static final Roles type1_roles = new Roles("BASE");

	private final MacroLike type1;
	private final int type1_n;

	private final Bits bP;
	private final Words wP;

	public NumBanks getNumBanks() {
		return this.numBanks;
	}

	public Double getGateCount() {
		return this.gateCount;
	}

	private final NumBanks numBanks;
	private final Double gateCount;

	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
}
