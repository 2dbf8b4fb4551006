/*
 * Models a 2R2W1p macro built from one array of base macros (type1) and derives its dynamic power
 * from that array's single-read and single-write costs. The constructor records the array and its
 * count in _types, and that map alone drives equals and hashCode. getMacroDynamicPower builds a
 * per-port-capability power table on first use and caches it in _dpRef, which
 * allRefsToCleanupBeforeReporting exposes so it can be reset. Latency is taken from the base
 * array, while bank count and gate count are passed in precomputed.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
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
public class MM_2R2W1p_P605 extends MM_2R2W1p_ABSTRACT implements MacroLike {

	/**
	 * Base macro array whose 1R and 1W power breakups feed every dynamic-power entry and whose
	 * latencies set this macro's latency.
	 */
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;

	@Override
	public String getAlgo() {
		return "2R2W1p_P605";
	}

	@Override
	public String getActualAlgo() {
		return "2R2W1p_P605";
	}

	/**
	 * Holds only the "type1" entry (array plus count); it is the identity used by equals and
	 * hashCode.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;
	/**
	 * Lazy caches: the hash is computed once from _types, and the power table once on first
	 * request; only _dpRef is handed out for cleanup.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		// The hash depends only on _types, so instances with the same base array and count hash
		// alike whatever their frequency, words or bits.
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final MM_2R2W1p_P605 other = (MM_2R2W1p_P605) obj;
		// Equality likewise compares only the type1 array and count, which keeps it consistent
		// with hashCode.
		return _types.equals(other._types);
	}

	public MM_2R2W1p_P605(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws,
			Bits bP, Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n) {
		super(_ar, _ax, f, w, b);

		this.type1 = type1;
		this.type1_n = type1_n;

		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.wP = wP;

		this.numBanks = numBanks;
		this.gateCount = gateCount;

		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Pair<>(type1, type1_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			// The cell count breakup is passed to every breakup built or combined below.
			final CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
			// RB and WB are the power of one read and one write on the base array, and the
			// combined capabilities below are sums and multiples of them. With a read of 3 units
			// and a write of 5, 1R1W is 8, 2W is 10 and 1R2W is 3 + 2×5 = 13.
			DynamicPowerBreakup RB = dpb(type1, "1R", _c), WB = dpb(type1, "1W", _c);
			mdyn = mdyn.addForTotal(portCap("1R"), RB);
			mdyn = mdyn.addForTotal(portCap("1W"), WB);
			mdyn = mdyn.addForTotal(portCap("1R1W"), add(RB, WB, _c));
			mdyn = mdyn.addForTotal(portCap("2W"), mult(2, WB, _c));
			mdyn = mdyn.addForTotal(portCap("1R2W"), add(RB, mult(2, WB, _c), _c));
			// derive missing totals from the read and write parts
			for (final PortCapability pc : mdyn.portCapSet())
				if (mdyn.getForTotal(pc) == null) {
					// A capability that has read or write parts but no total gets read plus write,
					// or whichever of the two exists alone.
					final DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
				}
			// Stored so later calls reuse the same table until a cleanup pass clears _dpRef.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// Non-flopped latency is the largest latency reported by the type1 base array.
		return AlgoUtils.max(type1.getLatency());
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
