/*
 * Estimates dynamic power and latency for a macro built from one base macro array (type1, used
 * type1_n times), deriving each port capability's cost as a sum of base reads and writes. The
 * power table is built lazily in getMacroDynamicPower and cached in _dpRef.
 * allRefsToCleanupBeforeReporting exposes _dpRef so the table can be dropped and rebuilt. equals
 * and hashCode rest only on the _types map filled in the constructor. The remaining shape fields
 * feed toString and the bank and gate-count getters.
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

public class MM_1R2W1p_P601 extends MM_1R2W1p_ABSTRACT implements MacroLike {

	// BASE MACRO [TYPE1]
	private final MacroArray<MacroLike> type1;
	/**
	 * Replication count of type1; it is part of the key stored in _types, so two instances with
	 * the same array but different counts are not equal.
	 */
	private final int type1_n;

	/**
	 * Role label for the type1 slot; static, so it is shared by all instances.
	 */
	public static final Roles type1_roles = new Roles("BASE");

	// FIELDS WHICH ARE SPECIFIC TO
	// ABSTRACTION
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;

	@Override
	public String getAlgo() {
		return "1R2W1p_P601";
	}

	@Override
	public String getActualAlgo() {
		return "1R2W1p_P601";
	}

	/**
	 * Ordered map from slot name to (macro, count) pairs; it is the sole input to equals and
	 * hashCode and is filled once in the constructor.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	/**
	 * Memoized hash code; it stays null until hashCode first runs.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

	/**
	 * Adds the cached power reference to the superclass's list so it is handled with the others
	 * before reporting; once it is cleared, the next getMacroDynamicPower call rebuilds the table.
	 */
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super
				.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	/**
	 * Computes the hash from _types on the first call and returns the stored value afterwards; it
	 * matches equals because both depend only on _types.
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
		// Requires an exact class match, so a subclass instance never equals this one even with
		// identical _types.
		if (this.getClass() != obj.getClass()) {
			return false;
		}

		MM_1R2W1p_P601 other = (MM_1R2W1p_P601) obj;
		return _types.equals(other._types);
	}

	/**
	 * Only type1 and type1_n enter _types, so the other arguments have no effect on equality or
	 * hashing.
	 */
	public MM_1R2W1p_P601(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w,
			Bits b, BankCount n, WordsArray ws, Bits bP, Words wP,
			NumBanks numBanks, Double gateCount,
			MacroArray<MacroLike> type1, int type1_n) {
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
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	/**
	 * Cache for the computed power table; null means it has not been built yet or has been
	 * cleared.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	/**
	 * Builds the table once from the base read cost RB and write cost WB. With RB = 3 and WB = 2
	 * units, 1R1W is 5, 2W is 4 and 1R2W is 3 + 2×2 = 7.
	 */
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();

			// This cell-count breakup is passed to every breakup built or combined below.
			CellCountBreakup _c = getCellCountBreakup();

			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

			// Copy All Values from type1
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);

			// Use all the values;
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), WB);
			mdyn = mdyn
					.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));
			// Two writes cost twice a single base write.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, WB, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"),
					AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));

			// For each capability without a total,
			// combine its read and write power
			for (PortCapability pc : mdyn.portCapSet()) {
				// Fills a total only where none was set. A missing read or write side falls back
				// to the other side, both sides present are added, and both missing leaves the
				// total null.
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ?
							w
							: w == null ? r :
								r.add(w, _c));
				}
			}

			// Concurrent first callers may each build a table; the last set is the one kept, but
			// each caller returns the table it built.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	/**
	 * Latency is the maximum of the latencies reported by the type1 array, with no extra stage
	 * added here.
	 */
	@Override
	public Latency getNonFloppedLatency() {
		return AlgoUtils.max(type1.getLatency());
	}

	@Override
	public String toString() {
		return "MM_1R2W1p_P601(type1=" + type1 + ", type1_n=" + type1_n
				+ ", n=" + n + ", ws=" + ws + ", bP=" + bP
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
