/*
 * Models a memory macro built from a single sub-macro, type1, whose per-port dynamic power is
 * scaled by fixed factors to give figures for the whole. The constructor records type1 and its
 * count as the only entry in _types, which is all that hashCode and equals consult.
 * getMacroDynamicPower builds a total for each port capability from the type1 single-read and
 * single-write breakups and caches the table in _dpRef. Latency is exactly type1's latency.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

public class MM_2RW_A54 extends MM_2RW_ABSTRACT implements MacroLike {

	/**
	 * Both algorithm-name methods return the same literal.
	 */
	@Override
	public String getAlgo() {
		return "2RW_A54";
	}

	@Override
	public String getActualAlgo() {
		return "2RW_A54";
	}

	/**
	 * The cached power table is appended to a copy of the superclass's reference list.
	 */
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(this._dpRef);
		return ret;
	}

	/**
	 * The hash depends only on the single _types entry and is stored after the first computation.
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
	 * Two instances with the same type1 and type1_n are equal even if their bank or gate-count
	 * arguments differ.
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
		final MM_2RW_A54 _foo = (MM_2RW_A54) x;
		return this._types.equals(_foo._types);
	}

	/**
	 * Unlike the three-part classes, type1 here is a plain MacroLike rather than a MacroArray.
	 */
	final private MacroLike type1;
	final private int type1_n;

	public static final Roles type1_roles = new Roles("BASE");

	final private BankCount n;
	final private Bits bP;
	final private NumBanks numBanks;
	final private Double gateCount;
	final private LinkedHashMap<String, Pair<Object, Integer>> _types;
	final private AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Null until the first getMacroDynamicPower call finishes; it is also included in the list
	 * returned by allRefsToCleanupBeforeReporting.
	 */
	final private AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	public MM_2RW_A54(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f, final Words w,
			final Bits b, final BankCount n, final Bits bP, final NumBanks numBanks, final Double gateCount, final MacroLike type1,
			final int type1_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.n = n;
		this.bP = bP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		// _types holds only a type1 entry, so equality and hashing cover nothing else.
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Pair<Object,Integer>(type1,type1_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return this._types;
	}

	/**
	 * Computed once without locking and then returned from the cache. Each capability's figure is
	 * a fixed multiple of RB and WB.
	 */
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = this._dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = this.getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			final DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.dpb(this.type1, "1W", _c);
			// 1R costs two type1 reads. With RB = 1 the total is 2.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), (AlgoUtils.mult(2, RB, _c)));
			// 1W adds two reads and two writes. With RB = 1 and WB = 2, the total is 2 + 4 = 6.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),
					(AlgoUtils.add((AlgoUtils.mult(2, RB, _c)), (AlgoUtils.mult(2, WB, _c)), _c)));
			// 1R1W costs 4·RB + 2·WB, which is 8 with the same figures.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
					(AlgoUtils.add((AlgoUtils.mult(4, RB, _c)), (AlgoUtils.mult(2, WB, _c)), _c)));
			// 2R doubles the 1R figure to 4·RB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), (AlgoUtils.mult(4, RB, _c)));
			// 2W doubles the 1W figure: with RB = 1 and WB = 2 it gives 4 + 8 = 12.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),
					(AlgoUtils.add((AlgoUtils.mult(4, RB, _c)), (AlgoUtils.mult(4, WB, _c)), _c)));

			// Derive missing totals from the read and write parts
			for (final PortCapability pc : mdyn.portCapSet()) {
				// A capability lacking a total takes its read part, its write part, or their sum.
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
	 * Only one sub-macro is involved, so its latency passes through unchanged.
	 */
	@Override
	public Latency getNonFloppedLatency() {
		return this.type1.getLatency();
	}

	/**
	 * _hashCodeRef and _dpRef print their current contents, so the output differs before and after
	 * the first hash or power computation.
	 */
	@Override
	public String toString() {
		return "MM_2RW_A54(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", "
				+ "n=" + this.n + ", bP=" + this.bP + ", numBanks=" + this.getNumBanks()
				+ ", gateCount=" + this.getGateCount() + ", _types=" + this._types
				+ ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
