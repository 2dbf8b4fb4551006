/*
 * Models a 1R1W memory arrangement from two component groups, an array of type1 macros and a type2
 * macro, each with an instance count. The constructor stores both groups in an ordered map that
 * alone decides equals and hashCode; the sizing fields show up only in toString and the getters.
 * Dynamic power is built per port mode as separate read and write parts, which a final loop turns
 * into totals. The table is cached in _dpRef on the first request. Latency is the AlgoUtils.max of
 * the two groups' latencies.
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

@SuppressWarnings("serial")
public class MM_1R1W_A21 extends MM_1R1W_ABSTRACT implements MacroLike {
  private final MacroArray<MacroLike> type1;
  private final int type1_n;

  public static final Roles type1_roles = new Roles("BASE");

  private final MacroLike type2;
  private final int type2_n;

  public static final Roles type2_roles = new Roles("UNDEFINED");

  /**
   * Sizing values used only by toString; they affect neither equality, hashing, power nor latency.
   */
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Bits p; // 1-p is bitswitched

  private final Words wP;
  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * Maps group name to a (component, count) pair in insertion order; it is the only input to
   * equals and hashCode.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  /**
   * Caches filled on first use; _dpRef is also exposed through allRefsToCleanupBeforeReporting.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public String getAlgo() {
    return "1R1W_A21";
  }

  @Override
  public String getActualAlgo() {
    return "1R1W_A21";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    // Computed from _types on the first call and reused after that.
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Requires the exact same class, so other subclasses never compare equal to this one.
    if (getClass() != obj.getClass()) return false;

    MM_1R1W_A21 other = (MM_1R1W_A21) obj;
    return _types.equals(other._types);
  }

  public MM_1R1W_A21(
      final AlgoRunner _ar,
      final AlgoContext _ax,
      Frequency f,
      Words w,
      Bits b,
      BankCount n,
      WordsArray ws,
      Bits bP,
      Bits p,
      Words wP,
      NumBanks numBanks,
      Double gateCount,
      MacroArray<MacroLike> type1,
      int type1_n,
      MacroLike type2,
      int type2_n) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.p = p;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;

    // type1 is inserted before type2, which fixes the order seen through types() and toString.
    this._types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<>(type1, type1_n));
    _types.put("type2", new Utils.Pair<>(type2, type2_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // A stored table is returned as is; the build below runs only while _dpRef is null.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      // RB and WB come from type1. RSC comes from type2 reads, and WSC from type2 writes run
      // through mult(2, ...).
      DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c), WB = AlgoUtils.dpb(type1, "1W", _c);
      DynamicPowerBreakup RSC = AlgoUtils.dpb(type2, "1R", _c), WSC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);
      // 1R has only a read part (RSC with RB) and a null write part, so the loop below sets its
      // total to the read part alone.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.add(RSC, RB, _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);

      // 1W mirrors 1R: a null read part, and a write part of RSC with the AlgoUtils.max of WB and
      // WSC.
      mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.add(RSC, AlgoUtils.max(WB, WSC), _c));

      // 1R1W has both parts, the read part as in 1R and a write part adding RSC, WB and WSC, so
      // the loop sets its total to their sum.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.add(RSC, RB, _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(RSC, WB, _c), WSC, _c));

      // Only entries without a total are filled; if both parts are null, the total stays null.
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
        }
      }
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // The two latencies are combined with AlgoUtils.max, with nothing added after it.
    return AlgoUtils.max(type1.getLatency(), type2.getLatency());
  }

  @Override
  public String toString() {
    // Includes the cache references, whose printed state depends on whether hashCode or the power
    // table has been computed.
    return "MM_1R1W_A21("
        + "type1="
        + type1
        + ", type1_n="
        + type1_n
        + ", type2="
        + type2
        + ", type2_n="
        + type2_n
        + ", n="
        + n
        + ", ws="
        + ws
        + ", bP="
        + bP
        + ", p="
        + p
        + ", wP="
        + wP
        + ", numBanks="
        + getNumBanks()
        + ", gateCount="
        + getGateCount()
        + ", _types="
        + _types
        + ", _hashCodeRef="
        + _hashCodeRef
        + ", _dpRef="
        + _dpRef
        + ")";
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
