/*
 * Models a 2R1W macro on one base macro, type1, in which every write and the two-read capabilities
 * are charged at twice the base figure. Equality and the hash code come only from the _types map
 * of type1 and its count. The power table is built once in getMacroDynamicPower, cached in _dpRef
 * and exposed for clearing through allRefsToCleanupBeforeReporting. Latency matches the base
 * macro, and the bank count and gate count are returned as given to the constructor.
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
public class MM_2R1W_B80 extends MM_2R1W_ABSTRACT implements MacroLike {

	@Override
	public String getAlgo() {
		return "2R1W_B80";
	}

	@Override
	public String getActualAlgo() {
		return "2R1W_B80";
	}

	/**
	 * Base macro whose latency and power figures are scaled below; type1_n only feeds _types.
	 */
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	private final BankCount n;

	private final Bits bP;

	private final Words wP;

	private final NumBanks numBanks;

	private final Double gateCount;

	/**
	 * Holds the single entry "type1" mapped to (type1, type1_n), which drives types(), equals and
	 * hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds _dpRef to the parent's refs so the cached table is rebuilt after clearing; the hash
		// cache is not included.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		// computed from _types once and cached
		Integer hashCode = _hashCodeRef.get();
		// _types is filled only in the constructor, so concurrent first calls compute the same
		// value.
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
		// Requires the exact same class, so other 2R1W variants never compare equal even with
		// matching _types.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MM_2R1W_B80 other = (MM_2R1W_B80) obj;
		return _types.equals(other._types);
	}

	public MM_2R1W_B80(

			AlgoRunner ar,

			AlgoContext ax,

			Frequency frequency,

			Words words, Bits bits,

			BankCount n,

			Bits bP,

			Words wP,

			NumBanks numBanks,

			Double gateCount,

			MacroLike type1,

			int type1_n) {
		super(ar, ax, frequency, words, bits);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.n = n;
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
			// NOOP's total is set first from an empty breakup, so the fill loop leaves it alone.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// A single read costs one base 1R, but 1W, 2R and 2R1W are scaled by AlgoUtils.mult
			// with factor 2. With a base 1R read of 3 and a 1W write of 5, 2R1W gets a read of
			// 2×3=6 and a write of 2×5=10. 1R1W pairs a single read of 3 with a doubled write of
			// 10.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));
			// Fills each missing total from read plus write, or from the one non-null side; the
			// 2R1W example above totals 16.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
				}
			}
			// Cached only after every capability has its total.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}


	@Override
	public Latency getNonFloppedLatency() {
		// Latency is passed through from the base macro unchanged.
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
