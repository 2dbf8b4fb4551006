/*
 * Models a 2R1W1p macro built from one array of sub-macros, type1, used type1_n times. The
 * constructor records that array and count as the single "type1" entry of _types, and both equals
 * and hashCode rely only on that map, with the hash cached after first use. getMacroDynamicPower
 * derives per-port power from type1 breakups on first call and caches the table in _dpRef, which
 * the cleanup list exposes so a reset forces recomputation. Latency is the largest type1 latency;
 * bank and gate counts are returned as passed in.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

@lombok.ToString
public class MM_2R1W1p_P49 extends MM_2R1W1p_ABSTRACT implements MacroLike {
	@Override
	public String getAlgo() {
		return "2R1W1p_P49";
	}

	// Indirection fields and methods
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;

	private final NumBanks numBanks;
	private final Double gateCount;

	// Helper for updates etc.
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;

	// To allow resetting on invalidation
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * Stays null until the first power query; clearing it through the cleanup list makes the next
	 * query rebuild the whole table.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public String getActualAlgo() {
		return "2R1W1p_P49";
	}

	// To allow resetting on invalidation
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		// Only the power cache is listed; the hash cached in _hashCodeRef is left in place across
		// resets.
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// null marks an uncached hash, so a hash of 0 is cached like any other value.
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
		MM_2R1W1p_P49 other = (MM_2R1W1p_P49) obj;
		// Frequency, word count, banks, gate count and the other fields take no part, so two
		// instances built on equal type1 arrays and counts compare equal.
		return _types.equals(other._types);
	}

	public MM_2R1W1p_P49(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws,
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
		this._types = newLinkedHashMap();
		_types.put("type1", new Pair<>(type1, type1_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return this._types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			// The NOOP capability gets a breakup made from the cell counts alone, with no port
			// activity added.
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
			// RB and WB are the breakups dpb derives from type1 for "1R" and "1W" with these cell
			// counts.
			DynamicPowerBreakup RB = dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = dpb(type1, "1W", _c);
			mdyn = mdyn.addForTotal(portCap("1R"), RB);
			mdyn = mdyn.addForTotal(portCap("1W"), WB);
			// A combined read-and-write capability is charged the sum RB plus WB.
			mdyn = mdyn.addForTotal(portCap("1R1W"), add(RB, WB, _c));
			// Any capability that has read or write parts but no total gets one: the write part if
			// there is no read part, the read part if there is no write part, otherwise their sum;
			// a capability with only a read breakup r ends up with total r.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// The result is the largest latency among the type1 sub-macros.
		return max(type1.getLatency());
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
