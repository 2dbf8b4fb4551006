/*
 * Estimates dynamic power and latency for a macro built from a base macro array (type1), a cache
 * macro (type2) and a tag macro (type3), each with a count. getMacroDynamicPower sums the
 * per-access costs of the three parts into separate read and write sides for each port capability,
 * then derives the totals. The table is cached in _dpRef, which is listed among the references
 * handled before reporting. Latency is the worst across the three parts. equals and hashCode
 * depend only on the _types map of (macro, count) pairs.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

public class MM_1R2W_A63 extends MM_1R2W_ABSTRACT implements MacroLike {

	// BASE MACRO [TYPE1]
	private final MacroArray<MacroLike> type1;
	/**
	 * Count of type1; together with type2_n and type3_n it forms part of the equality key in
	 * _types.
	 */
	private final int type1_n;

	/**
	 * Role labels for the three slots are static and shared by all instances.
	 */
	public static final Roles type1_roles = new Roles("BASE");

	// CACHE [TYPE2] AND TAG [TYPE3] MACROS
	private final MacroLike type2;
	private final int type2_n;

	public static final Roles type2_roles = new Roles("CACHE");

	private final MacroLike type3;
	private final int type3_n;

	public static final Roles type3_roles = new Roles("TAG");

	// FIELDS WHICH ARE SPECIFIC TO
	// ABSTRACTION
	private final BankCount n;
	private final WordsArray ws;
	private final Bits p;
	private final Bits bP;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;

	@Override
	public String getAlgo() {
		return "1R2W_A63";
	}

	@Override
	public String getActualAlgo() {
		return "1R2W_A63";
	}

	/**
	 * Ordered (macro, count) pairs for type1, type2 and type3; this map alone decides equals and
	 * hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	/**
	 * Memoized hash of _types; null until first computed.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

	/**
	 * Adds _dpRef to the superclass's list; clearing it makes the next getMacroDynamicPower call
	 * rebuild the table.
	 */
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super
				.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	/**
	 * Computes the hash of _types once and reuses it, consistent with equals comparing only
	 * _types.
	 */
	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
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
		// Exact class match, so subclass instances are never equal.
		if (this.getClass() != obj.getClass()) {
			return false;
		}

		MM_1R2W_A63 other = (MM_1R2W_A63) obj;
		return _types.equals(other._types);
	}

	/**
	 * bP comes before p in the parameter list; both are Bits, so a swapped call still compiles.
	 */
	public MM_1R2W_A63(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w,
			Bits b, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP,
			NumBanks numBanks, Double gateCount,
			MacroArray<MacroLike> type1, int type1_n, MacroLike type2,
			int type2_n,
			MacroLike type3, int type3_n) {
		super(_ar, _ax, f, w, b);

		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.p = p;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;

		// Insertion order type1, type2, type3 is fixed, and all three pairs take part in equality
		// and hashing.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
		_types.put("type2", new Utils.Pair<>(type2, type2_n));
		_types.put("type3", new Utils.Pair<>(type3, type3_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	/**
	 * Cached power table; null means not yet built or cleared.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	/**
	 * Builds and caches the table on first call, charging every logical read and write for its
	 * tag, cache and base accesses.
	 */
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();

			// Cell-count breakup given to every breakup built or combined below.
			CellCountBreakup _c = getCellCountBreakup();

			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

			// 3W to state, 1R to state
			DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
			// WS scales a single type3 write by 3.
			DynamicPowerBreakup WS = AlgoUtils.mult(3,
					AlgoUtils.dpb(type3, "1W", _c), _c);

			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);

			DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			// WC counts two type2 writes per logical write.
			DynamicPowerBreakup WC = AlgoUtils.mult(2,
					AlgoUtils.dpb(type2, "1W", _c), _c);

			// A read costs g1R_G = RS + RC + RB; with every single access at 1 unit that is 3.
			DynamicPowerBreakup g1R_G = AlgoUtils.add(RS, RC, _c);
			g1R_G = AlgoUtils.add(g1R_G, RB, _c);

			// A write costs RS + WS + RC + WC + WB. With unit costs that is 1 + 3 + 1 + 2 + 1 = 8,
			// and g2W_G below doubles it to 16.
			DynamicPowerBreakup g1W_G = AlgoUtils.add(RS, WS, _c);
			g1W_G = AlgoUtils.add(g1W_G, RC, _c);
			g1W_G = AlgoUtils.add(g1W_G, WC, _c);
			g1W_G = AlgoUtils.add(g1W_G, WB, _c);

			// Two writes cost twice a single write
			DynamicPowerBreakup g2W_G = AlgoUtils.mult(2, g1W_G, _c);

			// Use all the values;
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), g1R_G);
			// Pure-read and pure-write capabilities leave the other side null, so the loop below
			// takes the non-null side as the total; for example, 1R totals g1R_G.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), g1W_G);
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), g2W_G);

			// Mixed capabilities keep both sides; in the unit example the loop makes the 1R1W
			// total 3 + 8 = 11.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), g1R_G);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), g1W_G);

			// One read plus two writes: 3 + 16 = 19 in the unit example.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), g1R_G);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), g2W_G);

			// For each capability without a total,
			// combine its read and write power
			for (PortCapability pc : mdyn.portCapSet()) {
				// Totals were set explicitly only for NOOP above, so the other capabilities get
				// theirs here from their read and write sides, adding both when both exist.
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ?
						w
						: w == null ? r : r
							.add(w, _c));
				}
			}

			// Concurrent first callers may each build a table; the last one set is kept.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	/**
	 * Worst-case latency across the base array, cache and tag macros.
	 */
	@Override
	public Latency getNonFloppedLatency() {
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(),
				type3.getLatency());
	}

	@Override
	public String toString() {
		return "MM_1R2W_A63(type1=" + type1 + ", type1_n=" + type1_n
				+ ", type2=" + type2 + ", type2_n=" + type2_n + ", type3="
				+ type3
				+ ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP
				+ ", p=" + p
				+ ", wP=" + wP + ", numBanks=" + getNumBanks()
				+ ", gateCount=" + getGateCount() + ", _types=" + _types
				+ ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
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
