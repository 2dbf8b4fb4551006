/*
 * Models a 1R1W macro built on a single sub-macro, type1, held with a count type1_n, and takes its
 * per-port dynamic power and its latency from that sub-macro. The constructor passes frequency,
 * words and bits to the shared parent and stores the remaining sizing values as given. It also
 * records type1 and its count in _types, which alone decides equality and hashing.
 * getMacroDynamicPower builds its table once from the parent's cell count breakup and caches it in
 * _dpRef. allRefsToCleanupBeforeReporting exposes that cache, so once it is cleared the next call
 * rebuilds the table.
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

@lombok.EqualsAndHashCode(doNotUseGetters=false, exclude={"_hashCodeRef", "_dpRef"})
@lombok.ToString(doNotUseGetters=false)
@lombok.experimental.FieldDefaults(level = lombok.AccessLevel.PRIVATE, makeFinal = true)
public class MM_1R1W_B712 extends MM_1R1W_ABSTRACT implements MacroLike {
	final private MacroLike type1;

	final private int type1_n;

	// Role label for the type1 slot; it is static, so every instance shares it.
	final public static Roles type1_roles = new Roles("BASE");


	final private Bits bP;

	final private Words wP;

	final private NumBanks numBanks;

	final private Double gateCount;

	// Holds one entry, "type1" mapped to (type1, type1_n), added in the constructor; types() hands
	// out this same map.
	final private LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	// Caches the hash after the first call; both cache fields are left out of equality, so filling
	// them never changes a comparison.
	final private AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

	final private AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public String getAlgo() {
		return "1R1W_B712";
	}

	@Override
	public String getActualAlgo() {
		return "1R1W_B712";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Takes the parent's list and adds _dpRef, so a caller that clears every listed reference
		// also drops the cached power table.
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		// The hash comes from _types alone, matching equals, and is computed only when nothing is
		// cached yet.
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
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
		if (getClass() != obj.getClass())
			return false;
		final MM_1R1W_B712 other = (MM_1R1W_B712) obj;
		// Only type1 and type1_n count here, so instances that differ only in bP, wP, numBanks,
		// gateCount or the parent's values compare equal.
		return _types.equals(other._types);
	}

	public MM_1R1W_B712(final AlgoRunner _ar,
			final AlgoContext _ax,
			final Frequency f,
			final Words w,
			final Bits b,


			final Bits bP,

			final Words wP,

			final NumBanks numBanks,

			final Double gateCount,
			final MacroLike type1, final int type1_n) {

		super(_ar, _ax, f, w, b);

		this.type1 = type1;
		this.type1_n = type1_n;


		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;

		this.gateCount = gateCount;

		this._types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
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
			final CellCountBreakup _c = getCellCountBreakup();
			// NOOP gets a total built directly from the cell count breakup, with no read or write
			// part.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

			// A 1R port only reads and a 1W port only writes, so the other half is set to null;
			// 1R1W takes both of type1's figures.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"),       AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"),       AlgoUtils.dpb(type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"),       AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"),       AlgoUtils.dpb(type1, "1W", _c));

			// derive missing totals from the read and write parts
			for (final PortCapability pc : mdyn.portCapSet()) {
				// Example: for 1R, r is type1's 1R figure and w is null, so the total is r; for
				// 1R1W both are set, so the total is r.add(w, _c). Ports that already have a total
				// are skipped.
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
				}
			}
			// Kept until the reference is cleared, so the cell count breakup is read once per
			// build.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// The non-flopped latency is type1's latency, with nothing added.
		return type1.getLatency();
	}

	public String toString() {
		// Prints both cache references as well, so the text changes once the hash or the power
		// table has been computed.
		return "MM_1R1W_B712" + "(" +
				"type1=" + type1 + ", " +
				"type1_n=" + type1_n + ", " +
				"bP=" + bP + ", " +
				"wP=" + wP + ", " +
				"numBanks=" + getNumBanks() + ", " +
				"gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" +
				_hashCodeRef + ", _dpRef=" + _dpRef + ")";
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
