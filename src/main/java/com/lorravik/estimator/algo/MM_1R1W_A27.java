/*
 * Models a 1R1W macro from two sub-macro groups: an array of base macros (type1) and one further
 * macro (type2), each with a count. The constructor records both pairs in the ordered _types map,
 * the sole basis of equals and hashCode. getMacroDynamicPower builds per-port power from the two
 * sub-macros' breakups, and getNonFloppedLatency treats the two in parallel. The hash and the
 * power table are computed once and kept in AtomicReference caches.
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

public class MM_1R1W_A27 extends MM_1R1W_ABSTRACT implements MacroLike
{
  /**
   * Same label as getActualAlgo.
   */
  @Override
  public String getAlgo()
  {
    return "1R1W_A27";
  }

  @Override
  public String getActualAlgo()
  {
    return "1R1W_A27";
  }

  /**
   * The parent's references plus _dpRef, the cache behind getMacroDynamicPower.
   */
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  /**
   * Derived only from _types and cached in _hashCodeRef after the first call.
   */
  @Override
  public int hashCode()
  {
    Integer hashCode = _hashCodeRef.get();

    if (hashCode == null)
      {
        hashCode = _types.hashCode();
        _hashCodeRef.set(hashCode);
      }

    return hashCode;
  }

  /**
   * An exact-class match with equal _types is required. n, ws, bP, p, wP, numBanks and gateCount
   * are not compared.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      {
        return true;
      }
    if (obj == null)
      {
        return false;
      }
    if (getClass() != obj.getClass())
      {
        return false;
      }

    MM_1R1W_A27 other = (MM_1R1W_A27) obj;

    return _types.equals(other._types);
  }

  /**
   * Only frequency, word count and width go to the parent. type1 and type2 must be non-null by the
   * time getNonFloppedLatency calls getLatency on them.
   */
  public MM_1R1W_A27(AlgoRunner _ar,
                     AlgoContext     _ax,
                     Frequency       f,
                     Words           w,
                     Bits            b,
                     BankCount       n,
                     WordsArray      ws,
                     Bits            bP,
                     Bits            p,
                     Words           wP,
                     NumBanks        numBanks,
                     Double          gateCount,
                     MacroArray<MacroLike> type1, int type1_n,
                     MacroLike       type2, int type2_n)
  {
    super(_ar, _ax, f, w, b);

    this.type1     = type1;
    this.type1_n   = type1_n;
    this.type2     = type2;
    this.type2_n   = type2_n;
    this.n         = n;
    this.ws        = ws;
    this.bP        = bP;
    this.p         = p;
    this.wP        = wP;
    this.numBanks  = numBanks;
    this.gateCount = gateCount;

    // Two entries only, in order type1 then type2.
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
  }

  /**
   * Returns the same map equals and hashCode use, not a copy.
   */
  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower()
  {
    // Returns the cached table if present; otherwise it is built once from the breakup _c and
    // stored.
    MacroDynamicPower mdyn = _dpRef.get();

    if (mdyn == null)
      {
        mdyn = new MacroDynamicPower();
        CellCountBreakup _c = getCellCountBreakup();
        mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

        // RB and WB come from type1. RSC and WSC come from type2, with the write doubled by
        // mult(2, ...).
        DynamicPowerBreakup   RB = AlgoUtils.dpb(type1, "1R", _c);
        DynamicPowerBreakup   WB = AlgoUtils.dpb(type1, "1W", _c);
        DynamicPowerBreakup   RSC = AlgoUtils.dpb(type2, "1R", _c);
        DynamicPowerBreakup   WSC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);

        // 1R read charges type2's read and the type1 read together, with no max. The write side is
        // null.
        mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.add(RSC, RB, _c));
        mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
        mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
        // 1W write: type2's read plus AlgoUtils.max of the type1 write and the doubled type2
        // write.
        mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.add(RSC, AlgoUtils.max(WB, WSC), _c));
        mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.add(RSC, RB, _c));
        // 1R1W write adds RSC, WB and WSC, so both writes are charged in full.
        mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(RSC, WB, _c), WSC, _c));

        // Each capability lacking a total gets read, write or read+write, whichever sides are
        // non-null. For example, 1R totals RSC+RB, and 1R1W totals (RSC+RB) + (RSC+WB+WSC).
        for (PortCapability pc : mdyn.portCapSet())
          {
            if (mdyn.getForTotal(pc) == null)
              {
                DynamicPowerBreakup r = mdyn.getForRead(pc);
                DynamicPowerBreakup w = mdyn.getForWrite(pc);
                mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, _c)));
              }
          }

        _dpRef.set(mdyn);
      }

    return mdyn;
  }

  /**
   * The two sub-macros are combined only by max, not added. For example, 2 and 3 give 3.
   */
  @Override
  public Latency getNonFloppedLatency()
  {
    return AlgoUtils.max(type1.getLatency(), type2.getLatency());
  }

  /**
   * Empty until hashCode or getMacroDynamicPower first runs.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  /**
   * type1 is tagged BASE and type2 UNDEFINED.
   */
  public static final Roles type1_roles = new Roles("BASE");
  private final MacroArray<MacroLike> type1;
  private final int type1_n;

  public static final Roles type2_roles = new Roles("UNDEFINED");
  private final MacroLike type2;
  private final int type2_n;

  private final BankCount n;
  private final WordsArray ws;
  private final Bits       bP;
  private final Bits       p;
  private final Words      wP;
  private final NumBanks   numBanks;
  private final Double     gateCount;

  /**
   * Maps "type1" and "type2" to their sub-macro and count pairs.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  @Override
  public NumBanks getNumBanks() {
    return numBanks;
  }

  @Override
  public Double getGateCount() {
    return gateCount;
  }

  @Override
  public String toString()
  {
    // Cached references print their current value, or null before first use.
    return "MM_1R1W_A27(" +
    "type1=" + type1 + ", " +
    "type1_n=" + type1_n + ", " +
    "type2=" + type2 + ", " +
    "type2_n=" + type2_n + ", " +
    "n=" + n + ", " +
    "ws=" + ws + ", " +
    "bP=" + bP + ", " +
    "p=" + p + ", " +
    "wP=" + wP + ", " +
    "numBanks=" + getNumBanks() + ", " +
    "gateCount=" + getGateCount() + ", " +
    "_types=" + _types + ", " +
    "_hashCodeRef=" + _hashCodeRef + ", " +
    "_dpRef=" + _dpRef +
    ")";
  }
}
