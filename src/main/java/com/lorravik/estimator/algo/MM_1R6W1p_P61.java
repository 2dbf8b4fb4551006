/*
 * Models a memory macro built from one type1 macro array (with its count type1_n) and reports its
 * per-port-capability dynamic power, latency, bank count and gate count. Equality and the hash
 * rest only on the _types map, which holds type1 and type1_n. getMacroDynamicPower prices one
 * type1 read and one type1 write against this macro's cell counts. It multiplies the write part by
 * the number of write ports in each capability, fills in the missing totals, and caches the table
 * in _dpRef. allRefsToCleanupBeforeReporting exposes that cache to callers.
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

public class MM_1R6W1p_P61 extends MM_1R6W1p_ABSTRACT implements MacroLike {
	/**
	 * type1 and type1_n are stored together as the single "type1" entry of _types, so they alone
	 * decide equality and the hash; type1_roles tags that entry with the role "BASE".
	 */
	private final MacroArray<MacroLike> type1; private final int type1_n; public static final Roles type1_roles = new Roles("BASE");
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;
	private final NumBanks numBanks;
	/**
	 * Boxed, so the constructor accepts null, and getGateCount hands back whatever was passed.
	 */
	private final Double gateCount;
	/**
	 * Built once in the constructor and returned as is by types(); a caller that changes it alters
	 * equals, while the cached hash keeps the old value.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	/**
	 * Null until the first hashCode call; concurrent first calls may each compute it, but they
	 * store the same value while _types is unchanged.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Null until getMacroDynamicPower first runs, and again after a caller clears it, which forces
	 * the table to be rebuilt.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	@Override public String getAlgo() { return "1R6W1p_P61"; }
	@Override public String getActualAlgo() { return "1R6W1p_P61"; }

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Appends this class's own cache to the parent's list so that clearing before reporting
		// also resets the power table.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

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
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		// Exact class match, so instances of a subclass never equal this one; n, ws, bP, wP,
		// numBanks, gateCount and the super arguments take no part in the comparison.
		if (getClass() != obj.getClass()) { return false; }
		MM_1R6W1p_P61 other = (MM_1R6W1p_P61) obj;
		return _types.equals(other._types);
	}

	public MM_1R6W1p_P61(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, 
			BankCount n,
			WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount,
			MacroArray<MacroLike> type1, int type1_n
			) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// RB and WB are type1's breakups for one read and one write, both scaled against this
			// macro's cell count _c.
			DynamicPowerBreakup
					RB = AlgoUtils.dpb(type1, "1R", _c),
					WB = AlgoUtils.dpb(type1, "1W", _c);
			// A null entry marks a side the capability lacks; writes scale with the write-port
			// count, e.g. "1R3W" gets read RB and write mult(3, WB).
			mdyn = mdyn
					.addForRead(PortCapability.portCap("1R"), RB).addForWrite(PortCapability.portCap("1R"), null)
					.addForRead(PortCapability.portCap("1W"), null).addForWrite(PortCapability.portCap("1W"), WB)
					.addForRead(PortCapability.portCap("1R1W"), RB).addForWrite(PortCapability.portCap("1R1W"), WB)
					.addForRead(PortCapability.portCap("2W"), null).addForWrite(PortCapability.portCap("2W"), AlgoUtils.mult(2, WB, _c) )
					.addForRead(PortCapability.portCap("1R2W"), RB).addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.mult(2, WB, _c) )
					.addForRead(PortCapability.portCap("3W"), null).addForWrite(PortCapability.portCap("3W"), AlgoUtils.mult(3, WB, _c) )
					.addForRead(PortCapability.portCap("1R3W"), RB).addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.mult(3, WB, _c) )
					.addForRead(PortCapability.portCap("4W"), null).addForWrite(PortCapability.portCap("4W"), AlgoUtils.mult(4, WB, _c) )
					.addForRead(PortCapability.portCap("1R4W"), RB).addForWrite(PortCapability.portCap("1R4W"), AlgoUtils.mult(4, WB, _c) )
					.addForRead(PortCapability.portCap("5W"), null).addForWrite(PortCapability.portCap("5W"), AlgoUtils.mult(5, WB, _c) )
					.addForRead(PortCapability.portCap("1R5W"), RB).addForWrite(PortCapability.portCap("1R5W"), AlgoUtils.mult(5, WB, _c) )
					.addForRead(PortCapability.portCap("6W"), null).addForWrite(PortCapability.portCap("6W"), AlgoUtils.mult(6, WB, _c) )
					.addForRead(PortCapability.portCap("1R6W"), RB).addForWrite(PortCapability.portCap("1R6W"), AlgoUtils.mult(6, WB, _c) )
					;
			
			// Any capability without a total gets its read part, its write part, or their sum via
			// add; e.g. "1R2W" gets RB + 2×WB and "2W" gets 2×WB alone.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup
						r = mdyn.getForRead(pc),
						w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc,
							(r == null) ? w : (
								(w == null) ? r : r.add(w, _c)
								)
							);
				}
			}
			// Cached only after every total is filled, so readers of _dpRef never see a half-built
			// table.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// No extra stages are added; the result is the largest latency the type1 array reports.
		return AlgoUtils.max(type1.getLatency());
	}

	@Override public String toString() {
		// numBanks and gateCount are read through their getters, and the two cache references are
		// printed as well.
		return "MM_1R6W1p_P61(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
