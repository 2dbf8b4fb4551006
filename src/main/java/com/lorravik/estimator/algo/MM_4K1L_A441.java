/*
 * Models one memory macro built from a single array of sub-macros (type1, with a count type1_n)
 * and answers the estimator's queries about it. The constructor stores the sizing values and
 * records type1 with its count in the ordered _types map. That map alone drives equality and the
 * hash code. Dynamic power and the hash code are computed on first request and kept in
 * AtomicReference fields. The power cache is handed out for clearing before reporting, while
 * latency is taken straight from type1.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

public class MM_4K1L_A441 extends MM_4K1L_ABSTRACT implements MacroLike {

	private static String ALGO = "4K1L_A441";

	@Override
	public String getAlgo() {
		return ALGO;
	}

	@Override
	public String getActualAlgo() {
		return ALGO;
	}

	/**
	 * type1 is the only building block, and type1_n is stored beside it in _types, so two
	 * instances with the same array but a different count compare unequal.
	 */
	final private MacroArray<MacroLike> type1; final private int type1_n;
	//@formatter:off
	public static final Roles type1_roles = new Roles("BASE");
	//@formatter:on

	public MM_4K1L_A441(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws,
										  Bits y, Bits yP, NumBanks numBanks, Double gateCount,
										  MacroArray<MacroLike> type1, int type1_n) { super(_ar, _ax, f, w, b);

		this.type1 = type1;
		this.type1_n = type1_n;
		this.n = n;
		this.ws = ws;
		this.y = y;
		this.yP = yP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		// _types is filled here, once; types(), hashCode and equals all read it.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));

	}

	private final BankCount n;

	/**
	 * Number of words per bank
	 */
	private final WordsArray ws;

	private final Bits y;

	private final Bits yP;

	/**
	 * Total number of banks in which memory array is split to implement the
	 * larger memory.
	 */
	private final NumBanks numBanks;

	private final Double gateCount;

	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		// Builds the power table on the first call and caches it in _dpRef; a call after the
		// reference has been cleared builds it again. Two threads arriving together may each build
		// a table, and the later set is kept.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			// The NOOP capability gets a breakup made from the cell-count breakup alone.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			{
				// fill missing totals from the read and write parts
				for (PortCapability pc : mdyn.portCapSet()) {
					if (mdyn.getForTotal(pc) == null) {
						DynamicPowerBreakup r = mdyn.getForRead(pc);
						DynamicPowerBreakup w = mdyn.getForWrite(pc);
						// A capability lacking a total takes its read part when there is no write
						// part, its write part when there is no read part, and read added to write
						// when both exist; with neither part the total stays null.
						mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
					}
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		return type1.getLatency();
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Adds the power cache to the superclass list so that clearing the list forces
		// getMacroDynamicPower to recompute.
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashcode = _hashCodeRef.get();
		if (hashcode == null) {
			hashcode = _types.hashCode();
			_hashCodeRef.set(hashcode);
		}
		return hashcode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MM_4K1L_A441 other = (MM_4K1L_A441) obj;
		// Only _types is compared, so instances that differ in n, ws, y, yP, numBanks or gateCount
		// but share type1 and type1_n are equal.
		return this._types.equals(other._types);
	}

	@Override
	public String toString() {
		return "MM_4K1L_A441(" + "type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", ws="
				+ this.ws + ", y=" + this.y + ", yP=" + this.yP + ", numBanks="
				+ this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef
				+ ", _dpRef=" + this._dpRef + ")";
	}
	@Override public NumBanks getNumBanks() { return this.numBanks; }
	@Override public Double getGateCount() { return this.gateCount; }
}
