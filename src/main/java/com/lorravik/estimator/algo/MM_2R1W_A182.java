/*
 * Models a 2R1W memory built from a base macro array (type1) and two single macros (type2, type3).
 * Dynamic power per port capability is built on first request from the sub-macros' 1R, 2R and 1W
 * figures, with type2 and type3 costs scaled by fixed factors, then cached in _dpRef. Latency is
 * the largest sub-macro latency plus 2. Gate count and bank count are returned as passed in.
 * Equality and hashing depend only on the three (macro, count) pairs held in _types.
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

public class MM_2R1W_A182 extends MM_2R1W_ABSTRACT implements MacroLike {
	/**
	 * Base array; supplies RB, R2B and WB in the power model.
	 */
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	/**
	 * The power model counts its 1R figure twice (RS) and its 1W figure three times (WS).
	 */
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");
	
	/**
	 * Counted like type2: 1R twice (RC) and 1W three times (WC).
	 */
	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP, p;
	private final Words wP;
	private final NumBanks numBanks;
	/**
	 * Boxed, so it may hold null; getGateCount returns it unchanged.
	 */
	private final Double gateCount;


	// Internal stuff
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	/**
	 * Holds _types.hashCode() once the first hashCode() call has computed it.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	// Internal stuff done

	@Override
	public String getAlgo() {
		return "2R1W_A182";
	}

	@Override
	public String getActualAlgo() {
		return "2R1W_A182";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Copies the parent's list before adding _dpRef, so the cached power is among the refs to
		// clear and is rebuilt on the next request.
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MM_2R1W_A182 other = (MM_2R1W_A182) obj;
		// Only _types is compared; n, ws, gateCount and the other fields play no part, matching
		// hashCode.
		return _types.equals(other._types);
	}

	public MM_2R1W_A182(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws,
			Bits bP, Bits p, Words wP, NumBanks numBanks, Double gateCount,
			MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n,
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
		// Insertion order fixes the type1, type2, type3 order seen by callers of types().
		this._types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
		_types.put("type2", new Utils.Pair<>(type2, type2_n));
		_types.put("type3", new Utils.Pair<>(type3, type3_n));
	}
	
	public LinkedHashMap<String,Utils.Pair<Object,Integer>> types() {
		return _types;
	}
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		// Built once and cached in _dpRef; later calls reuse it until the ref is cleared.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// If type2's 1R figure is one unit, RS is 2 units; WS is three times type2's 1W
			// figure.
			final DynamicPowerBreakup RS = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1R", _c), _c);
			final DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(type2, "1W", _c), _c);
			final DynamicPowerBreakup RC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1R", _c), _c);
			final DynamicPowerBreakup WC = AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", _c), _c);
			final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup R2B = AlgoUtils.dpb(type1, "2R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			final DynamicPowerBreakup g1R = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
			// Two reads double the RS and RC terms and take the larger of two single base reads
			// and one dual base read.
			final DynamicPowerBreakup g2R = AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c),AlgoUtils.mult(2, RC, _c), _c), AlgoUtils.max(AlgoUtils.mult(2, RB, _c),R2B),_c);
			// The write combined with reads (g1W) uses WS twice plus WC, while a lone write (ng1W)
			// uses WS once and no WC.
			final DynamicPowerBreakup g1W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RC, _c), WB, _c), AlgoUtils.mult(2, WS, _c), _c), WC, _c);
			final DynamicPowerBreakup ng1W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RC, _c), WS, _c), WB, _c);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), ng1W);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R);
			// Mixed accesses add g1W, not ng1W, to the read figure.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(g1R, g1W, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(g2R, g1W, _c));
			// Fills any capability that has no total from its read and write parts: read alone,
			// write alone, or their sum when both exist; if neither exists, null is stored.
			for (final PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null) ? w : (w == null) ? r : r.add(w, _c));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// The largest of the three latencies, plus 2 through AlgoUtils.add; latencies 1, 2 and 3
		// give 3 + 2 = 5.
		return AlgoUtils.add( AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency()), 2);
	}

	@Override
	public String toString() {
		return "MM_2R1W_A182(" + "" + "type1=" + type1 + ", " + "type1_n=" + type1_n + ", " + "type2=" + type2 + ", "
				+ "type2_n=" + type2_n + ", " + "type3=" + type3 + ", " + "type3_n=" + type3_n + ", " + "n=" + n + ", "
				+ "ws=" + ws + ", " + "bP=" + bP + ", " + "p=" + p + ", " + "wP=" + wP + ", " + "numBanks=" + getNumBanks()
				+ ", " + "gateCount=" + getGateCount() + ", " + "_types=" + _types + ", " + "_hashCodeRef="
				+ _hashCodeRef + ", " + "_dpRef=" + _dpRef + ")";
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
