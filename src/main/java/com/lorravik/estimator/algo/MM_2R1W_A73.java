/*
 * Estimates dynamic power and latency for a two-read, one-write memory macro composed of an array
 * of type1 macros plus single type2 and type3 macros, each with an instance count. The components
 * and their counts live in an ordered map that alone defines equality, the lazily cached hash code
 * and types(). Port power is built from type3 power plus the larger of the type1 and type2 figures
 * for single accesses, or the sum of all terms for combined ones, and is cached in _dpRef. Latency
 * puts type3 after the slower of type1 and type2.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils;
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

public class MM_2R1W_A73 extends MM_2R1W_ABSTRACT implements MacroLike {
	
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	/**
	 * Only the type1 slot is tagged BASE; the other two slots are UNDEFINED.
	 */
	public static final Roles type1_roles = new Roles("BASE");

	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");

	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");

	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits p;
	private final Words wP;
	
	private final NumBanks numBanks;
	private final Double gateCount;

	private final LinkedHashMap<String, Pair<Object, Integer>> _types;

	@Override
	public String getAlgo() {
		return "2R1W_A73";
	}

	@Override
	public String getActualAlgo() {
		return "2R1W_A73";
	}

	/**
	 * Filled on first use and reused afterwards; concurrent first calls may each compute and set a
	 * value.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	@SuppressWarnings("rawtypes")
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Appends _dpRef to the parent's list so the cached power result is among the references
		// returned to the caller.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			// Uses only _types, consistent with equals; the bank count, word arrays and gate count
			// take no part.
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
		MM_2R1W_A73 other = (MM_2R1W_A73) obj;
		return _types.equals(other._types);
	}

	public MM_2R1W_A73(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Bits p,
			Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n,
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
		// end of assigning members

		_types = Utils.<String, Pair<Object, Integer>>newLinkedHashMap();
		_types.put("type1", new Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Pair<Object, Integer>(type2, type2_n));
		_types.put("type3", new Pair<Object, Integer>(type3, type3_n));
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
			final CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

			final DynamicPowerBreakup RS = dpb(type3, "1R", _c);
			// Only type3 writes are doubled here; type1 and type2 each contribute one read and one
			// write.
			final DynamicPowerBreakup WS = mult(2, dpb(type3, "1W", _c), _c);
			final DynamicPowerBreakup RB = dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB = dpb(type1, "1W", _c);
			final DynamicPowerBreakup RC = dpb(type2, "1R", _c);
			final DynamicPowerBreakup WC = dpb(type2, "1W", _c);
			
			// A single access pays type3 plus whichever of the type1 or type2 costs is larger, as
			// chosen by AlgoUtils.max.
			mdyn = mdyn.addForTotal(portCap("1R"	), add(RS, max(RB, RC), _c));
			mdyn = mdyn.addForTotal(portCap("1W"	), add(RS, max(WB, WC), _c));
			// 1R1W pays every term, with type3 read twice. Example as plain numbers: RS=1, RB=3,
			// RC=2, WB=4, WC=5 and a type3 write of 1 (WS=2) give 2+2+3+4+2+5=18.
			mdyn = mdyn.addForTotal(portCap("1R1W"), add(add(add(add(add(mult(2, RS, _c), WS, _c), RB, _c), WB, _c), RC, _c), WC, _c));
			mdyn = mdyn.addForTotal(portCap("2R"	), mult(2, add(RS, max(RB, RC), _c), _c));
			// Equals the 1R total plus the 1R1W total; with the numbers above, 1R=1+3=4, so
			// 2R1W=4+18=22, while 2R=2×4=8 and 1W=1+5=6.
			mdyn = mdyn.addForTotal(portCap("2R1W"), add(add(add(add(add(add(add(RS, max(RB, RC), _c), mult(2, RS, _c), _c), WS, _c), RB, _c)
					, WB, _c), RC, _c), WC, _c));

			// Any port capability still lacking a total gets its read part, its write part, or
			// their sum; if both are null the total stays null.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null) ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			_dpRef.set(mdyn);
		}

		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// Type3 latency is added on top of the slower of type1 and type2, so the two paths are
		// chained in series.
		return add(max(type1.getLatency(), type2.getLatency()), type3.getLatency());
	}

	@Override
	public String toString() {
		return "MM_2R1W_A73(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3
				+ ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p + ", wP=" + wP + ", numBanks="
				+ getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef="
				+ _dpRef + ")";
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
