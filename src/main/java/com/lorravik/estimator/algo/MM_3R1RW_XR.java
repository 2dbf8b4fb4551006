/*
 * Estimates a 3R1RW macro assembled from an array of type1 sub-macros plus one type2 sub-macro,
 * both tagged BASE. Dynamic power comes from the sub-macros' 1R, 2R, 3R and 1W breakups, combined
 * for up to four reads and for writes that also read the other n minus one type1 banks. The table
 * is computed once and cached in _dpRef, which allRefsToCleanupBeforeReporting returns along with
 * the superclass references. Equality and hashing rest only on the ordered sub-macro map, and
 * latency is the larger of the two sub-macro latencies.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;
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

import lombok.Getter;
import lombok.ToString;

@ToString
public
class MM_3R1RW_XR extends MM_3R1RW_ABSTRACT implements MacroLike {
	/**
	 * type1 is the bank array and type2 a single extra sub-macro; each count is stored beside its
	 * macro and also goes into _types.
	 */
	private final MacroArray<MacroLike> type1; private final int type1_n; public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2; private final int type2_n; public static final Roles type2_roles = new Roles("BASE");
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;
	@Getter private final NumBanks numBanks;
	@Getter private final Double gateCount;
	/**
	 * Ordered map from "type1" and "type2" to (macro, count) pairs; equals, hashCode and types()
	 * all read it, so n, ws, bP, wP, numBanks and gateCount play no part in equality.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	@Override
	public int hashCode() {
		// The hash of _types is computed lazily on the first call and then reused.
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
		if (getClass() != obj.getClass()) { return false; }
		MM_3R1RW_XR other = (MM_3R1RW_XR) obj;
		return _types.equals(other._types);
	}

	@Override public String getAlgo() {return "3R1RW_XR";}
	@Override public String getActualAlgo() {return "3R1RW_XR";}
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	public MM_3R1RW_XR(AlgoRunner _ar,
			AlgoContext _ax,
			Frequency f,
			Words w,
			Bits b,
			BankCount n,
			WordsArray ws,
			Bits bP,
			Words wP,
			NumBanks numBanks,
			Double gateCount,
			MacroArray<MacroLike> type1, int type1_n,
			MacroLike type2, int type2_n
	) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types = newLinkedHashMap();
		this._types.put("type1", new Pair<>(type1, type1_n));
		this._types.put("type2", new Pair<>(type2, type2_n));
	}
	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() { return _types; }

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
// 3R1RW_XR:
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
			// RA is one extra read served by type2 plus a 1R read on each of the other n minus one
			// type1 banks; with n = 4 it is three RB plus one RC.
			DynamicPowerBreakup
					RB = dpb(type1, "1R", _c),
					RB2 = dpb(type1, "2R", _c),
					RB3 = dpb(type1, "3R", _c),
					RC = dpb(type2, "1R", _c),
					RA = add(mult(sub(n, 1), RB, _c), RC, _c);
			// A write costs one type1 write, one read of each of the other n minus one type1 banks
			// and one type2 write, so for n = 4, W = WB + 3·RB + WC.
			DynamicPowerBreakup
					WB = dpb(type1, "1W", _c),
					WC = dpb(type2, "1W", _c),
					W = add(add(WB, mult(sub(n, 1), RB, _c), _c), WC, _c);
			// Up to three reads map directly to type1's own 1R, 2R and 3R breakups.
			mdyn = mdyn.addForTotal(portCap("1R"), RB);
			mdyn = mdyn.addForTotal(portCap("2R"), RB2);
			mdyn = mdyn.addForTotal(portCap("3R"), RB3);
			// 4R is type1's 3R breakup plus RA for the fourth read.
			mdyn = mdyn.addForTotal(portCap("4R"), add(RB3, RA, _c));
			mdyn = mdyn.addForTotal(portCap("1W"), W);
			mdyn = mdyn.addForTotal(portCap("1R1W"), add(RB, W, _c));
			mdyn = mdyn.addForTotal(portCap("2R1W"), add(RB2, W, _c));
			// 3R1W pairs two direct type1 reads and the write with RA for the third read, so type1
			// contributes RB2 rather than RB3.
			mdyn = mdyn.addForTotal(portCap("3R1W"), add(add(RB2, W, _c), RA, _c));
			// fill in missing totals from the read and write parts
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup
							r = mdyn.getForRead(pc),
							w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	@Override
	public Latency getNonFloppedLatency() {
		// The result is the larger of the type1 and type2 latencies, as chosen by AlgoUtils.max.
		return max(type1.getLatency(), type2.getLatency());
	}
}
