/*
 * Models a macro made from one base macro, type1, and derives its dynamic power for each port
 * capability by scaling and summing type1's own read and write breakups. The constructor records
 * type1 and its count in _types, and only that map drives equals and hashCode. The hash code and
 * the power table are both computed lazily on first call and held in AtomicReference fields. The
 * power reference is added to the list from allRefsToCleanupBeforeReporting. Non-flopped latency
 * is built from type1's latency taken twice.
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

public class MM_2R3Ws_S790 extends MM_2R3Ws_ABSTRACT implements MacroLike {

	@Override public String getAlgo() { return "2R3Ws_S790"; }

	@Override public String getActualAlgo() { return "2R3Ws_S790"; }

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Starts from the parent's references and appends this class's power cache, so the
		// inherited entries come first.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	/**
	 * Instances whose _types maps are equal hash alike even if n, wP, numBanks or gateCount
	 * differ, which keeps hashCode consistent with equals.
	 */
	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// Null means not yet computed; concurrent first calls may each compute the value, but they
		// store the same result.
		if (hashCode == null) {
			// NOTE: ONLY `_types` matters here
			hashCode = this._types.hashCode();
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
		// Requires the exact same class, so a subclass instance never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		final MM_2R3Ws_S790 other = (MM_2R3Ws_S790) obj;

		// NOTE: ONLY `_types` matters here
		return this._types.equals(other._types);
	}

	/**
	 * Role label shared by all instances, naming the type1 component BASE.
	 */
	public static final Roles type1_roles = new Roles("BASE");

	private final MacroLike type1;
	private final int type1_n;

	private final BankCount n;

	private final Words wP;

	private final NumBanks numBanks;
	private final Double gateCount;

	/**
	 * Ordered map from slot name to (macro, count); the constructor fills it with the single entry
	 * "type1" -> (type1, type1_n).
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

	/**
	 * Null until getMacroDynamicPower first builds the table.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	public MM_2R3Ws_S790(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b,
			BankCount n, Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.n = n;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;

		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<>(type1, type1_n));
	}

	@Override public MacroDynamicPower getMacroDynamicPower() {
		// computed once and cached
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();

			CellCountBreakup _c = getCellCountBreakup();
			// NOOP is the only capability given an explicit total, built from this macro's own
			// cell counts; every other total comes from the loop at the end.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

			mdyn = mdyn.addForRead (PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
			// A null entry marks that direction as unused for the capability; the totals loop then
			// uses the other direction alone.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);

			// Two reads are costed as two single type1 reads.
			mdyn = mdyn.addForRead (PortCapability.portCap("2R"), AlgoUtils.mult(Integer.valueOf(2), AlgoUtils.dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);

			mdyn = mdyn.addForRead (PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));

			mdyn = mdyn.addForRead (PortCapability.portCap("2W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", _c));

			mdyn = mdyn.addForRead (PortCapability.portCap("3W"), null);
			// Three writes are split into one 2W and one 1W access of type1.
			mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "1W", _c), _c));

			//NOTE 1R1W
			mdyn = mdyn.addForRead (PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));

			//NOTE 2R1W

			mdyn = mdyn.addForRead (PortCapability.portCap("2R1W"), AlgoUtils.mult(Integer.valueOf(2), AlgoUtils.dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));

			//NOTE 1R2W
			mdyn = mdyn.addForRead (PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "2W", _c));

			//NOTE 2R2W
			mdyn = mdyn.addForRead (PortCapability.portCap("2R2W"), AlgoUtils.mult(Integer.valueOf(2), AlgoUtils.dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2W", _c));

			//NOTE 1R3W
			mdyn = mdyn.addForRead (PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "1W", _c), _c));

			//NOTE 2R3W
			mdyn = mdyn.addForRead (PortCapability.portCap("2R3W"), AlgoUtils.mult(Integer.valueOf(2), AlgoUtils.dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "1W", _c), _c));

			// totals not set explicitly are read + write
			for (PortCapability pc : mdyn.portCapSet()) {
				// NOOP already has a total and is skipped; each other capability gets read + write
				// if both are set, the non-null side if one is null, and null if both are null.
				if (mdyn.getForTotal(pc) == null) {

					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);

					mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
				}

			}

			// The cache is set only after the whole table is built, so a caller that reads it
			// never sees a partly filled table.
			_dpRef.set(mdyn);
		}

		return mdyn;

	}

	@Override public Latency getNonFloppedLatency() {
		// type1's latency is added to itself.
		return AlgoUtils.add(type1.getLatency(), type1.getLatency());
	}

	@Override public String toString() {
		// The AtomicReference fields print their current values, so the text also shows whether
		// the hash and the power table have been computed.
		return "MM_2R3Ws_S790(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", wP=" + wP + ", numBanks="
				+ getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef
				+ ", _dpRef=" + _dpRef + ")";
	}

	@Override public NumBanks getNumBanks() { return numBanks; }
	@Override public Double getGateCount() { return gateCount; }


}
