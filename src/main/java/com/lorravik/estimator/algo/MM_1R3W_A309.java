/*
 * Models a 1R3W macro built from two sub-macros, type1 (a MacroArray) and type2, and derives its
 * per-port dynamic power and latency from theirs. The constructor records both sub-macros with
 * their counts in the ordered _types map, and equals and hashCode look only at that map.
 * getMacroDynamicPower builds the power table on its first call and caches it in _dpRef.
 * allRefsToCleanupBeforeReporting hands out _dpRef along with the superclass's references. Latency
 * is the larger sub-macro latency plus 2.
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

public class MM_1R3W_A309 extends MM_1R3W_ABSTRACT implements MacroLike {
	@Override public String getAlgo() {
		return "1R3W_A309";
	}
	@Override public String getActualAlgo() {
		return "1R3W_A309";
	}
	/**
	 * Exposes _dpRef to whoever clears references before reporting; once it is null again, the
	 * next getMacroDynamicPower call rebuilds the table.
	 */
	@Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	/**
	 * Static role tags per sub-macro slot: type1 is tagged BASE and type2 carries no defined role.
	 */
	public final static Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public final static Roles type2_roles = new Roles("UNDEFINED");
	/**
	 * Within this class n, ws, bP and wP are read only by toString.
	 */
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;

	/**
	 * The hash is computed from _types on first use and then served from _hashCodeRef, so it
	 * agrees with equals, which also compares only _types.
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
      // The exact class must match, so another MM_1R3W class holding identical sub-macros never
      // compares equal; gateCount, numBanks and the other fields play no part.
      if (getClass() != obj.getClass())
          return false;
      final MM_1R3W_A309 other = (MM_1R3W_A309) obj;
  		return _types.equals(other._types);
  }

	public MM_1R3W_A309(AlgoRunner _ar, AlgoContext _ax,
			Frequency f, Words w, Bits b,
			BankCount n, WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount,
			MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n
		) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		// The LinkedHashMap keeps the order type1 then type2, and each entry pairs a sub-macro
		// with its count.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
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
			// Read and write breakups come from each sub-macro's "1R" and "1W" ports, all computed
			// against this macro's cell-count breakup _c.
			final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c)
					, WB = AlgoUtils.dpb(type1, "1W", _c)
					, RC = AlgoUtils.dpb(type2, "1R", _c)
					, WC = AlgoUtils.dpb(type2, "1W", _c)
					, WGC = AlgoUtils.max(WB, WC)
					;
			// Each capability takes the max of the two reads plus k times the max of the two
			// writes, where k is the number of writes. With RB 2, RC 3, WB 5 and WC 4: 1R 3, 1W 5,
			// 2W 10, 3W 15, 1R1W 8, 1R2W 13, 1R3W 18.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.max(RB, RC));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.max(WB, WC));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, AlgoUtils.max(WB, WC), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3, AlgoUtils.max(WB, WC), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(1, AlgoUtils.max(WB, WC), _c), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(2, AlgoUtils.max(WB, WC), _c), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(3, AlgoUtils.max(WB, WC), _c), _c));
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
		// For example, sub-macro latencies 3 and 5 give max 5 plus 2, so 7.
		return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()), 2);
	}
	@Override public String toString() {
		return "MM_1R3W_A309(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}
	@Override public NumBanks getNumBanks() {
		return this.numBanks;
	}
	@Override public Double getGateCount() {
		return this.gateCount;
	}
}
