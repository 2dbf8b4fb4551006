/*
 * Models a 4R10W1p macro assembled from one array of sub-macros (type1, counted by type1_n) and
 * estimates its dynamic power per port capability. The constructor keeps the sizing values and
 * puts type1 with its count into the ordered _types map, which alone decides equality and the hash
 * code. getMacroDynamicPower derives one read and one write breakup from type1 and combines them
 * into totals for 1R1W and for two, three and four writes, each with and without a read. It caches
 * the resulting table in _dpRef. Latency is AlgoUtils.max applied to type1's latency.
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

public class MM_4R10W1p_P505 extends MM_4R10W1p_ABSTRACT implements MacroLike  {
	private static String ALGO = "4R10W1p_P505";

	@Override
	public String getAlgo() {
		return ALGO;
	}

	@Override
	public String getActualAlgo() {
		return ALGO;
	}

	/**
	 * type1 is the single sub-macro array that every power total and the latency are drawn from;
	 * its roles list holds just BASE.
	 */
	final private MacroArray<MacroLike> type1; final private int type1_n;
	//@formatter:off
		public static final Roles type1_roles = new Roles("BASE");
		//@formatter:on

	public MM_4R10W1p_P505(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws,
											 Bits bP, Words wP, NumBanks numBanks, Double gateCount,
											 MacroArray<MacroLike> type1, int type1_n) { super(_ar, _ax, f, w, b);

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

	private final BankCount n;

	/**
	 * Number of words per bank
	 */
	private final WordsArray ws;

	private final Bits bP;

	private final Words wP;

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
		// Built on the first call and kept in _dpRef until the reference is cleared; concurrent
		// first calls may each build a table, and the last set wins.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			{
				// RB and WB are the type1 breakups looked up under the "1R" and "1W" ports,
				// computed with the cell-count breakup _c; every total below is built from these
				// two.
				DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
				DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
				// Each nW total reuses WB with n as the multiplier, and each 1RnW total combines
				// RB with that same multiplied WB, so 1R3W is AlgoUtils.add of RB and
				// AlgoUtils.mult(3, WB, _c).
				mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));
				mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, WB, _c));
				mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));
				{
					// The nested blocks only scope each tier: 3W with 1R3W, then 4W with 1R4W;
					// another tier would be one more nested pair using the next multiplier.
					mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3, WB, _c));
					    mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(RB, AlgoUtils.mult(3, WB, _c), _c));
					{
						mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4, WB, _c));
						    mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(RB, AlgoUtils.mult(4, WB, _c), _c));
					}
				}
			}
			{
				// fill missing totals from the read and write parts
				for (PortCapability pc : mdyn.portCapSet()) {
					// A capability with no total so far takes its read part, its write part, or
					// read added to write when both exist; with neither part it stays null.
					if (mdyn.getForTotal(pc) == null) {
						DynamicPowerBreakup r = mdyn.getForRead(pc);
						DynamicPowerBreakup w = mdyn.getForWrite(pc);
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
		// Passes type1's latency through AlgoUtils.max and returns that result as the latency
		// without flops.
		return AlgoUtils.max(type1.getLatency());
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Adds only the power cache, so a cleanup before reporting makes the next
		// getMacroDynamicPower call rebuild every total.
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
		MM_4R10W1p_P505 other = (MM_4R10W1p_P505) obj;
		// Equality rests on _types alone, so two instances with the same type1 and type1_n are
		// equal even when n, ws, bP, wP, numBanks or gateCount differ.
		return this._types.equals(other._types);
	}

	@Override
	public String toString() {
		return "MM_4R10W1p_P505(" + "type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n="
				+ this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wP=" + this.wP
				+ ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount()
				+ ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef="
				+ this._dpRef + ")";
	}
	@Override public NumBanks getNumBanks() { return this.numBanks; }
	@Override public Double getGateCount() { return this.gateCount; }
}
