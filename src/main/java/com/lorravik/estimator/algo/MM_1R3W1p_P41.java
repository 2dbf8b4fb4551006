/*
 * Models a macro built from one array of sub-macros (type1), and derives its dynamic power for
 * each port capability and its latency from them. The constructor records the sub-macro array and
 * its count in an ordered _types map. That map alone drives equality and the cached hash code.
 * getMacroDynamicPower reads type1's single-read and single-write power and combines them by sums
 * and integer multiples into totals for each read/write mix up to 1R3W. It fills any remaining
 * totals from their read and write parts and caches the result in _dpRef, which
 * allRefsToCleanupBeforeReporting hands back with the superclass references.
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

public class MM_1R3W1p_P41 extends MM_1R3W1p_ABSTRACT implements MacroLike {
  @Override
  public String getAlgo()
  {
    return "1R3W1p_P41";
  }

  @Override
  public String getActualAlgo()
  {
    return "1R3W1p_P41";
  }


  /**
   * The only sub-macro slot: its 1R and 1W power and its latency feed every figure this class
   * reports, and it is stored with type1_n in _types.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");

  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Words wP;

  private final NumBanks numBanks;

  private final Double gateCount;

  /**
   * Maps slot name to (sub-macro, count); built once in the constructor, it is the only state
   * compared by equals and hashed by hashCode.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    // Adds _dpRef to the superclass references, so the cached power result is included; once that
    // reference holds null, the next getMacroDynamicPower call rebuilds it.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  @Override
  public int hashCode()
  {
    // The hash is computed lazily from _types and kept in _hashCodeRef; two threads racing here
    // both compute and store the same value.
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    MM_1R3W1p_P41 other = (MM_1R3W1p_P41) obj;
    // Equality rests only on _types, so instances with the same sub-macro and count are equal even
    // if n, ws, bP, wP, numBanks or gateCount differ.
    return this._types.equals(other._types);
  }

  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  public MM_1R3W1p_P41(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n)
  {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
    return _types;
  }

  @SuppressWarnings("unchecked")
  @Override
  public MacroDynamicPower getMacroDynamicPower()
  {
    // A cached result is returned directly; otherwise the result is built in full and only then
    // stored in _dpRef, so the cache never exposes a half-built object.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();

      // The same cell-count breakup is passed to every helper below so all combined breakups are
      // built against it.
      CellCountBreakup _c = getCellCountBreakup();

      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // leaf values
      DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
      
      // BASE
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), WB);

      // derived
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(RB, AlgoUtils.mult(3, WB, _c), _c));

      // Any capability present without a total gets one from its parts: the read part alone, the
      // write part alone, or their sum when both exist; with neither, the total stays null.
      for (PortCapability pc: mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null) ? r : r.add(w, _c));
        }
      }

      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency()
  {
    // Non-flopped latency comes only from type1's latency reduced through AlgoUtils.max; type1_n
    // does not enter it.
    return AlgoUtils.max(type1.getLatency());
  }

	@Override
	public String toString() {
		// Prints the AtomicReference holders themselves and reads numBanks and gateCount through
		// their getters, so overriding subclasses show their own values.
		return "MM_1R3W1p_P41(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP
				+ ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
				+ _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}

  @Override
  public NumBanks getNumBanks() {
    return numBanks;
  }


	/**
	 * Returns the boxed Double exactly as passed to the constructor, including null.
	 */
	@Override
	public Double getGateCount() {
		return gateCount;
	}
}
