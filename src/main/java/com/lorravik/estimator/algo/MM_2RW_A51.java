/*
 * Models a composite memory macro built from three sub-macros and turns their per-port dynamic
 * power and latency into figures for the whole. The constructor stores the sub-macros with their
 * counts in the _types map, which alone drives hashCode and equals. getMacroDynamicPower combines
 * the sub-macros' breakups into a total for each port capability and caches the result in _dpRef.
 * allRefsToCleanupBeforeReporting exposes that cache alongside the superclass's references.
 * getNonFloppedLatency chains type3 after the slower of type1 and type2.
 */
package com.lorravik.estimator.algo;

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

public class MM_2RW_A51 extends MM_2RW_ABSTRACT implements MacroLike {

	/**
	 * This and getActualAlgo return the same literal, so this class reports no separate actual
	 * algorithm.
	 */
	@Override
	public String getAlgo() {
		return "2RW_A51";
	}

	@Override
	public String getActualAlgo() {
		return "2RW_A51";
	}

	/**
	 * Copies the superclass list before appending, so the cached power table in _dpRef is handed
	 * out with the inherited references without changing the superclass's list.
	 */
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(this._dpRef);
		return ret;
	}

	/**
	 * The hash depends only on _types and is computed on the first call, then reused from
	 * _hashCodeRef. The map is filled in the constructor, so the stored value stays in step with
	 * it unless the map returned by types() is later changed.
	 */
	@Override
	public int hashCode() {
		Integer ih = this._hashCodeRef.get();
		if (ih == null) {
			ih = this._types.hashCode();
			this._hashCodeRef.set(ih);
		}
		return ih;
	}

	/**
	 * Requires the exact same runtime class, not a subclass. Only the sub-macros and their counts
	 * in _types are compared, so two instances that differ only in frequency, bank or gate-count
	 * arguments are equal.
	 */
	@Override
	public boolean equals(final Object x) {
		if (this == x) {
			return true;
		}
		if (x == null) {
			return false;
		}
		if (this.getClass() != x.getClass()) {
			return false;
		}
		final MM_2RW_A51 _foo = (MM_2RW_A51) x;
		return this._types.equals(_foo._types);
	}

	/**
	 * type1 is a MacroArray while type2 and type3 are single macros; each count is used only in
	 * _types and toString.
	 */
	final private MacroArray<MacroLike> type1;
	final private int type1_n;

	public static final Roles type1_roles = new Roles("BASE");

	final private MacroLike type2;
	final private int type2_n;

	public static final Roles type2_roles = new Roles("UNDEFINED");

	final private MacroLike type3;
	final private int type3_n;

	public static final Roles type3_roles = new Roles("UNDEFINED");

	final private BankCount n;
	final private WordsArray ws;
	final private Words wP;
	final private Bits p;
	final private NumBanks numBanks;
	final private Double gateCount;
	final private LinkedHashMap<String, Pair<Object, Integer>> _types;
	final private AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Holds the computed power table once getMacroDynamicPower has run; until then it is null and
	 * the table is rebuilt on the next call.
	 */
	final private AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	public MM_2RW_A51(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f, final Words w,
			final Bits b, final BankCount n, final WordsArray ws, final Words wP, final Bits p,
			final NumBanks numBanks, final Double gateCount, final MacroArray<MacroLike> type1, final int type1_n,
			final MacroLike type2, final int type2_n, final MacroLike type3, final int type3_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.n = n;
		this.ws = ws;
		this.wP = wP;
		this.p = p;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		// Insertion order fixes the order type1, type2, type3 that toString shows for _types.
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Pair<Object,Integer>(type1,type1_n));
		this._types.put("type2", new Pair<Object,Integer>(type2,type2_n));
		this._types.put("type3", new Pair<Object,Integer>(type3,type3_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return this._types;
	}

	/**
	 * Builds the table on first use without locking, so concurrent first calls may each compute it
	 * and the last one set is kept.
	 */
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = this._dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = this.getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// type3 supplies the RS and WS terms, type2 the RC and WC terms, and type1 the RB, RR
			// and WB terms. WS is already twice the type3 single-write breakup.
			final DynamicPowerBreakup RS = AlgoUtils.dpb(this.type3, "1R", _c);
			final DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(this.type3, "1W", _c), _c);
			final DynamicPowerBreakup RC = AlgoUtils.dpb(this.type2, "1R", _c);
			final DynamicPowerBreakup WC = AlgoUtils.dpb(this.type2, "1W", _c);
			final DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);
			final DynamicPowerBreakup RR = AlgoUtils.dpb(this.type1, "2R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.dpb(this.type1, "1W", _c);
			// A 1R access pays RS plus the larger of the type2 and type1 reads. For example, with
			// RS = 1, RC = 3 and RB = 2, the total is 1 + max(3, 2) = 4.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RS, AlgoUtils.max(RC, RB), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(RS, AlgoUtils.max(WC, WB), _c));
			// The 1R1W total sums every term with no max: 2·RS + WS + RB + WB + RC + WC.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
					AlgoUtils.add(
							AlgoUtils
									.add(AlgoUtils.add(
											AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), RB, _c),
											WB, _c), RC, _c),
							WC, _c));
			// A 2R access takes the larger of two type2 reads and one type1 dual read. With RS =
			// 1, RC = 3 and RR = 5, the total is 2 + max(6, 5) = 8.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"),
					AlgoUtils.add(AlgoUtils.mult(2, RS, _c), (AlgoUtils.max(AlgoUtils.mult(2, RC, _c), RR)), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),
					AlgoUtils.add(
							AlgoUtils.add(
									AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), RC, _c), WC, _c),
							(AlgoUtils.mult(2, WB, _c)), _c));

			// Derive missing totals from the read and write parts
			for (final PortCapability pc : mdyn.portCapSet()) {
				// A missing total falls back to the read part, the write part, or their sum when
				// both exist.
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, _c)));
				}
			}
			this._dpRef.set(mdyn);
		}
		return mdyn;
	}

	/**
	 * type3 latency is added after the slower of type1 and type2. With latencies 2, 3 and 1, the
	 * result is max(2, 3) + 1 = 4.
	 */
	@Override
	public Latency getNonFloppedLatency() {
		return AlgoUtils.add((AlgoUtils.max(this.type1.getLatency(), this.type2.getLatency())), this.type3.getLatency());
	}

	/**
	 * The two AtomicReference fields print their current contents, so this text changes once the
	 * hash or the power table has been computed.
	 */
	@Override
	public String toString() {
		return "MM_2RW_A51(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", "
				+ "type2=" + this.type2 + ", type2_n=" + this.type2_n + ", "
				+ "type3=" + this.type3 + ", type3_n=" + this.type3_n + ", "
				+ "n=" + this.n + ", ws=" + this.ws + ", wP=" + this.wP + ", p=" + this.p + ", numBanks="
				+ this.getNumBanks() + ", gateCount=" + this.getGateCount() 
				+ ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {
		return this.numBanks;
	}

	@Override
	public Double getGateCount() {
		return this.gateCount;
	}

}
