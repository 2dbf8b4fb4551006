/*
 * Models a 2R1W memory built from a 2D array of base macros (type1) and two macro arrays (type2,
 * type3), with grid factors m and n. Dynamic power per port capability is built on first request
 * from the 1R and 1W figures of the three sub-macros, scaled by m − 1 and n − 1, then cached in
 * _dpRef. Latency is the slowest sub-macro latency. Equality and hashing depend only on the three
 * (macro, count) pairs the constructor puts in _types.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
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

/*
 * Dynamic power is given for PORT_CAPABILITY == "1R" & "2R" & "1W" & "1R1W" & "2R1W".
 * The 2R figure is the largest of the X path, the Y path and two base reads.
 */
public class MM_2R1W_2p_XR extends MM_2R1W_ABSTRACT implements MacroLike {
	/**
	 * Base macros; their 1R and 1W figures are RB and WB in the power model, and RB is scaled by m
	 * − 1, n − 1 and their product.
	 */
	private final Macro2DArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	
	/**
	 * Supplies RX and WX; RX is also scaled by n − 1 in the write-path term INV_RZ_Y.
	 */
	private final MacroArray<MacroLike> type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE");

	/**
	 * Supplies RY and WY; RY is also scaled by m − 1 in the write-path term INV_RZ_X.
	 */
	private final MacroArray<MacroLike> type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("BASE");

	/**
	 * In the power model these appear only as m − 1 and n − 1 multipliers.
	 */
	private final BankCount m, n;
	private final Words2DArray ws;
	private final Bits bP;
	private final Words wPP;
	private final WordsArray wc, wr;
	private final NumBanks numBanks;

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
		return "2R1W_2p_XR";
	}

	@Override
	public String getActualAlgo() {
		return "2R1W_2p_XR";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Copies the parent's list before adding _dpRef, so the cached power is among the refs to
		// clear; once cleared, the next getMacroDynamicPower call rebuilds it.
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
		MM_2R1W_2p_XR other = (MM_2R1W_2p_XR) obj;
		// Only _types is compared, so m, n, ws and the other fields play no part; this matches
		// hashCode, which also uses only _types.
		return _types.equals(other._types);
	}

	public MM_2R1W_2p_XR(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount m, BankCount n,
			Words2DArray ws, Bits bP, Words wPP, WordsArray wc, WordsArray wr, NumBanks numBanks,
			Macro2DArray<MacroLike> type1, int type1_n, MacroArray<MacroLike> type2, int type2_n,
			MacroArray<MacroLike> type3, int type3_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.m = m;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.wPP = wPP;
		this.wc = wc;
		this.wr = wr;
		this.numBanks = numBanks;
		// Insertion order fixes the type1, type2, type3 order seen by callers of types().
		this._types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
		_types.put("type2", new Utils.Pair<>(type2, type2_n));
		_types.put("type3", new Utils.Pair<>(type3, type3_n));
	}

	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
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
			final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			final DynamicPowerBreakup RX = AlgoUtils.dpb(type2, "1R", _c);
			final DynamicPowerBreakup WX = AlgoUtils.dpb(type2, "1W", _c);
			final DynamicPowerBreakup RY = AlgoUtils.dpb(type3, "1R", _c);
			final DynamicPowerBreakup WY = AlgoUtils.dpb(type3, "1W", _c);
			// With m = 3 and n = 4 the factors are 2 for INV_RX, 3 for INV_RY and 2 × 3 = 6 for
			// INV_RZ_MAIN.
			final DynamicPowerBreakup INV_RX = AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c);
			final DynamicPowerBreakup INV_RY = AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c);
			final DynamicPowerBreakup INV_RZ_MAIN = AlgoUtils
					.mult(ArithUtils.mult(ArithUtils.sub(n, 1), ArithUtils.sub(m, 1)), RB, _c);
			// The cross terms pair m − 1 with the type3 read and n − 1 with the type2 read.
			final DynamicPowerBreakup INV_RZ_X = AlgoUtils.mult(ArithUtils.sub(m, 1), RY, _c);
			final DynamicPowerBreakup INV_RZ_Y = AlgoUtils.mult(ArithUtils.sub(n, 1), RX, _c);
			final DynamicPowerBreakup INV_RZ = AlgoUtils.add(AlgoUtils.add(INV_RZ_MAIN, INV_RZ_X, _c), INV_RZ_Y, _c);
			// Each single-side read path is one base read, its m − 1 or n − 1 extra base reads,
			// and one read of that side's macro.
			final DynamicPowerBreakup a2R_X = AlgoUtils.add(AlgoUtils.add(RB, INV_RX, _c), RX, _c);
			final DynamicPowerBreakup a2R_Y = AlgoUtils.add(AlgoUtils.add(RB, INV_RY, _c), RY, _c);
			final DynamicPowerBreakup W_ALL = AlgoUtils.add(AlgoUtils.add(WB, WX, _c), WY, _c);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"),
					AlgoUtils.max(a2R_X, a2R_Y, AlgoUtils.mult(2, RB, _c)));
			// A lone write costs the INV_RZ reads plus writes to all three macro kinds.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(INV_RZ, W_ALL, _c));
			// 1R1W uses the same read sum as a2R_X, then adds W_ALL.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
					AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RB, INV_RX, _c), RX, _c), W_ALL, _c));
			// 2R1W counts RB once, adds both sides' extra base reads and RX and RY, then W_ALL.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(
					AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RB, INV_RX, _c), RX, _c), INV_RY, _c), RY,
							_c),
					W_ALL, _c));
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
		// The largest of the three sub-macro latencies, with nothing added.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
	}

	@Override
	public String toString() {
		return "MM_2R1W_2p_XR(" + "" + "type1=" + type1 + ", " + "type1_n=" + type1_n + ", " + "type2=" + type2 + ", "
				+ "type2_n=" + type2_n + ", " + "type3=" + type3 + ", " + "type3_n=" + type3_n + ", " + "m=" + m + ", "
				+ "n=" + n + ", " + "ws=" + ws + ", " + "bP=" + bP + ", " + "wPP=" + wPP + ", " + "wc=" + wc + ", "
				+ "wr=" + wr + ", " + "numBanks=" + getNumBanks() + ", " + "_types=" + _types + ", " + "_hashCodeRef="
				+ _hashCodeRef + ", " + "_dpRef=" + _dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {
		return numBanks;
	}

}
