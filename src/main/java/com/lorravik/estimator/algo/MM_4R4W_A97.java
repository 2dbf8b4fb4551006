/*
 * Builds a composite macro from a type1 MacroArray and single type2 and type3 macros, each with a
 * count. It estimates dynamic power for every mix of up to four reads and four writes from the
 * components' one-read and one-write power. Equality and hashing use only the ordered component
 * map built in the constructor. The power table is computed on first request, stored in _dpRef and
 * reused until that reference is cleared through the list from allRefsToCleanupBeforeReporting.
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

import lombok.val;

public class MM_4R4W_A97 extends MM_4R4W_ABSTRACT implements MacroLike {
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public final static Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public final static Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike type3;
	private final int type3_n;
	public final static Roles type3_roles = new Roles("UNDEFINED");
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits p;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Preserves type1, type2, type3 order, so hashCode and toString output stay stable across
	 * runs.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	/**
	 * Both caches start empty and are filled on first use.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public String getAlgo() {
		return "4R4W_A97";
	}
	@Override
	public String getActualAlgo() {
		return "4R4W_A97";
	}
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Extends the superclass cleanup list with the power cache.
		val ret = Utils.<AtomicReference<?>>newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		// The hash is computed from _types once and then reused.
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null)
			_hashCodeRef.set(hashCode = _types.hashCode());
		return hashCode;
	}
	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final MM_4R4W_A97 other = (MM_4R4W_A97) obj;
		// Sizing fields are ignored, which keeps equals consistent with hashCode.
		return _types.equals(other._types);
	}

	public MM_4R4W_A97(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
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
		// The map holds the same objects and counts that were just assigned to the fields.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object,Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object,Integer>(type2, type2_n));
		_types.put("type3", new Utils.Pair<Object,Integer>(type3, type3_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		// Returns the cached table when present, so the additions below run at most once per cache
		// fill.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn != null) return mdyn;
		mdyn = new MacroDynamicPower();
		val _c = getCellCountBreakup();
		mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
		// Reads touch each component once; writes multiply component 1W power by four for type3,
		// two for type1 and three for type2.
		val RS = AlgoUtils.dpb(type3, "1R", _c);
		val WS = AlgoUtils.mult(4, AlgoUtils.dpb(type3, "1W", _c), _c);
		val RB = AlgoUtils.dpb(type1, "1R", _c);
		val WB = AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c);
		val RC = AlgoUtils.dpb(type2, "1R", _c);
		// The type2 write multiplier is three here, so each write group is charged one fewer type2
		// write than a four-times multiplier would give.
		val WC = AlgoUtils.mult(3, AlgoUtils.dpb(type2, "1W", _c), _c);

		val g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
		val g2R_G = AlgoUtils.mult(2, g1R_G, _c);
		// A write group adds the type3 and type2 read costs to all the write costs.
		val g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
		val g2W_G = AlgoUtils.mult(2, g1W_G, _c);
		// Mixed groups combine one or two read groups with one or two write groups. For example,
		// g2R1W is two read groups plus one write group.
		val g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);
		val g2R1W_G = AlgoUtils.add(g2R_G, g1W_G, _c);
		val g1R2W_G = AlgoUtils.add(g1R_G, g2W_G, _c);
		val g2R2W_G = AlgoUtils.add(g2R_G, g2W_G, _c);
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
		mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
		mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
		mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), g1R2W_G);
		mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), g2R1W_G);
		mdyn = mdyn.addForTotal(PortCapability.portCap("2R2W"), g2R2W_G);
		mdyn = mdyn.addForTotal(PortCapability.portCap("3R"), AlgoUtils.add(g1R_G, g2R_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("4R"), AlgoUtils.add(g2R_G, g2R_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.add(g1W_G, g2W_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.add(g2W_G, g2W_G, _c));
		// Three and four port counts reuse the smaller sums. For example, 1R4W is g2W plus g1R2W,
		// giving one read group and four write groups. With g1R=3 and g1W=5, that is 3+20=23.
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(g1W_G, g1R2W_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(g2W_G, g1R2W_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("2R3W"), AlgoUtils.add(g1W_G, g2R2W_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("2R4W"), AlgoUtils.add(g2W_G, g2R2W_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("3R1W"), AlgoUtils.add(g1R_G, g2R1W_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("3R2W"), AlgoUtils.add(g1R_G, g2R2W_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("3R3W"), AlgoUtils.add(g1R1W_G, g2R2W_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("3R4W"), AlgoUtils.add(g1R2W_G, g2R2W_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("4R1W"), AlgoUtils.add(g2R_G, g2R1W_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("4R2W"), AlgoUtils.add(g2R_G, g2R2W_G, _c));
		mdyn = mdyn.addForTotal(PortCapability.portCap("4R3W"), AlgoUtils.add(g2R1W_G, g2R2W_G, _c));
		// 4R4W doubles g2R2W, giving four read groups and four write groups.
		mdyn = mdyn.addForTotal(PortCapability.portCap("4R4W"), AlgoUtils.add(g2R2W_G, g2R2W_G, _c));

		// Fill in missing totals from the read and write parts
		for (PortCapability pc : mdyn.portCapSet()) {
			if (mdyn.getForTotal(pc) == null) {
				val r = mdyn.getForRead(pc);
				val w = mdyn.getForWrite(pc);
				mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
			}
		}
		_dpRef .set(mdyn);
		return mdyn;
	}
	@Override
	public Latency getNonFloppedLatency() {
		// Takes the maximum latency across all three component macros.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("MM_4R4W_A97(");
		sb.append("type1=").append(type1);
		sb.append(", type1_n=").append(type1_n);
		sb.append(", type2=").append(type2);
		sb.append(", type2_n=").append(type2_n);
		sb.append(", type3=").append(type3);
		sb.append(", type3_n=").append(type3_n);
		sb.append(", n=").append(n);
		sb.append(", ws=").append(ws);
		sb.append(", bP=").append(bP);
		sb.append(", p=").append(p);
		sb.append(", wP=").append(wP);
		// Bank count and gate count are read through their getters, which return the stored
		// fields.
		sb.append(", numBanks=").append(getNumBanks());
		sb.append(", gateCount=").append(getGateCount());
		sb.append(", _types=").append(_types);
		sb.append(", _hashCodeRef=").append(_hashCodeRef);
		sb.append(", _dpRef=").append(_dpRef);
		sb.append(")");
		return sb.toString();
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
