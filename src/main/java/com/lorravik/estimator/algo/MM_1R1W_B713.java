/*
 * Models a 1R1W macro built on one sub-macro, type1, held with a count type1_n, and derives its
 * per-port dynamic power and latency from that sub-macro. The constructor sends frequency, words
 * and bits to the shared parent and stores the rest unchanged, including a bank count n. It
 * records type1 and its count in _types, which is the only input to equality and hashing.
 * getMacroDynamicPower computes its table once from the parent's cell count breakup and caches it
 * in _dpRef. allRefsToCleanupBeforeReporting lists that cache so it can be cleared, after which
 * the table is rebuilt on the next call.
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

@lombok.EqualsAndHashCode(doNotUseGetters=false, exclude={"_hashCodeRef", "_dpRef"})
@lombok.ToString(doNotUseGetters=false)
@lombok.experimental.FieldDefaults(level = lombok.AccessLevel.PRIVATE, makeFinal = true)
public class MM_1R1W_B713 extends MM_1R1W_ABSTRACT implements MacroLike {
	final private MacroLike type1;

	final private int type1_n;

	// Static role label for the type1 slot, shared by all instances.
	final public static Roles type1_roles = new Roles("BASE");


	// Stored only for display: it appears in toString but plays no part in equality, hashing or
	// power.
	final private BankCount n;

	final private Bits bP;

	final private Words wP;

	final private NumBanks numBanks;

	final private Double gateCount;

	// Single entry "type1" mapped to (type1, type1_n), set in the constructor; types() returns
	// this map itself.
	final private LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	// Holds the computed hash; both cache fields are excluded from equality, so caching never
	// changes comparisons.
	final private AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

	final private AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public String getAlgo() {
		return "1R1W_B713";
	}

	@Override
	public String getActualAlgo() {
		return "1R1W_B713";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds _dpRef to the parent's list, so clearing every listed reference also discards the
		// cached power table.
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		// Computed from _types only, matching equals, and cached once it has been computed.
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
		final MM_1R1W_B713 other = (MM_1R1W_B713) obj;
		// Equal whenever type1 and type1_n match, even if n, bP, wP, numBanks, gateCount or the
		// parent's values differ.
		return _types.equals(other._types);
	}

	public MM_1R1W_B713(final AlgoRunner _ar,
			final AlgoContext _ax,
			final Frequency f,
			final Words w,
			final Bits b,
			final BankCount n,


			final Bits bP,

			final Words wP,

			final NumBanks numBanks,

			final Double gateCount,
			final MacroLike type1, final int type1_n) {

		super(_ar, _ax, f, w, b);

		this.type1 = type1;
		this.type1_n = type1_n;


		this.n = n;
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
			// NOOP receives a total built directly from the cell count breakup, with no read or
			// write part.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

			// 1R has a read part only and 1W a write part only, so the unused half is null; 1R1W
			// uses both of type1's figures.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"),       AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"),       AlgoUtils.dpb(type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"),       AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"),       AlgoUtils.dpb(type1, "1W", _c));

			// derive missing totals from the read and write parts
			for (final PortCapability pc : mdyn.portCapSet()) {
				// Example: 1W has no read part, so r is null and its total is w; 1R1W has both, so
				// its total is r.add(w, _c). Ports that already have a total are left untouched.
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
				}
			}
			// Cached until the reference is cleared, so the cell count breakup is read once per
			// build.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// Returns type1's latency unchanged.
		return type1.getLatency();
	}

	public String toString() {
		// Includes the cache references, so the printed form changes after the hash or the power
		// table is first computed.
		return "MM_1R1W_B713" + "(" +
				"type1=" + type1 + ", " +
				"type1_n=" + type1_n + ", " +
				"n=" + n + ", " +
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
