/*
 * Models a 1R3W macro over a type1 MacroArray and two further sub-macros, type2 and type3, and
 * derives per-port dynamic power and latency from theirs. The constructor stores the sub-macros
 * with their counts in the ordered _types map, and equals and hashCode depend only on that map.
 * getMacroDynamicPower records separate read and write breakups for each port capability and then
 * derives the totals from them. The result is cached in _dpRef until
 * allRefsToCleanupBeforeReporting's consumer clears it. Latency is the largest of the three
 * sub-macro latencies.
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

public class MM_1R3W_A661 extends MM_1R3W_ABSTRACT implements MacroLike {
	@Override public String getAlgo() {
		return "1R3W_A661";
	}
	@Override public String getActualAlgo() {
		return "1R3W_A661";
	}
	/**
	 * Puts _dpRef among the references cleared before reporting, which forces a rebuild on the
	 * next power request.
	 */
	@Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	/**
	 * Static role tags: type1 is BASE, and type2 and type3 are UNDEFINED.
	 */
	public final static Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public final static Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike type3;
	private final int type3_n;
	public final static Roles type3_roles = new Roles("UNDEFINED");
	/**
	 * Within this class n, ws, bP, p and wP are read only by toString.
	 */
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits p;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;

	/**
	 * The first call hashes _types and stores the result, so later calls return the same value
	 * equals is consistent with.
	 */
	@Override public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

  @Override public boolean equals(Object obj) {
      if (this == obj)
          return true;
      if (obj == null)
          return false;
      // The exact class must match, and only _types is compared, so differing gateCount or
      // numBanks alone do not make two instances unequal.
      if (getClass() != obj.getClass())
          return false;
      final MM_1R3W_A661 other = (MM_1R3W_A661) obj;
  		return _types.equals(other._types);
  }

	public MM_1R3W_A661(AlgoRunner _ar, AlgoContext _ax,
			Frequency f, Words w, Bits b,
			BankCount n, WordsArray ws, Bits bP, Bits p, Words wP, NumBanks numBanks, Double gateCount,
			MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n
		) {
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
		// Entries go in the order type1, type2, type3, each pairing a sub-macro with its count.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
		_types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
	}

	private final LinkedHashMap<String,Utils.Pair<Object,Integer>> _types;
	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	/**
	 * Built once per instance and reused until _dpRef is cleared.
	 */
	@Override public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Here RS and WS come from type2, and RC and WC from type3, with type3's write breakup
			// doubled into WC.
			final DynamicPowerBreakup 
					RS = AlgoUtils.dpb(type2, "1R", _c)
					, WS = AlgoUtils.dpb(type2, "1W", _c)
					, RB = AlgoUtils.dpb(type1, "1R", _c)
					, WB = AlgoUtils.dpb(type1, "1W", _c)
					, RC = AlgoUtils.dpb(type3, "1R", _c)
					, WC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c)
					;
			// g1R is 3·RS plus 3·RC plus RB, and g1W is 3·RS plus WS, RC, WC and WB. g2W and g3W
			// are 2 and 3 times g1W. If every raw breakup counted as 1: g1R 7, g1W 8, g2W 16, g3W
			// 24.
			final DynamicPowerBreakup 
					g1R = AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(3, RS, _c), AlgoUtils.mult(3, RC, _c), _c), RB, _c)
					, g1W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(3, RS, _c), WS, _c), RC, _c), WC, _c), WB, _c)
					, g2W = AlgoUtils.mult(2, g1W, _c)
					, g3W = AlgoUtils.mult(3, g1W, _c)
					;
			// Each capability gets an explicit read part and write part, with null where that side
			// is absent. No totals are set here, so the loop below derives them.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), g1R);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), g1W);
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), g2W);
			mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), g3W);
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), g1R);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), g1W);
			mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), g1R);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), g2W);
			mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), g1R);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), g3W);
			// Fill in missing totals from the read and write parts
			for(PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc)
							, w = mdyn.getForWrite(pc)
							;
					mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override public Latency getNonFloppedLatency() {
		// The three latencies feed a single max with no added stages.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
	}
	@Override public String toString() {
		return "MM_1R3W_A661(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}
	@Override public NumBanks getNumBanks() {
		return this.numBanks;
	}
	@Override public Double getGateCount() {
		return this.gateCount;
	}
}
