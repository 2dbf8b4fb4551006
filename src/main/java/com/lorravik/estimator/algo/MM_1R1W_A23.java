/*
 * Models a 1R1W macro built from three sub-macro groups: an array of base macros (type1) and two
 * single macros (type2, type3), each with an instance count. The constructor records these pairs
 * in the ordered _types map, and that map alone drives equals and hashCode. getMacroDynamicPower
 * and getNonFloppedLatency derive the composite's per-port power and its latency from the
 * sub-macros' own figures. The hash and the power table are each computed on first use and then
 * served from an AtomicReference cache.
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

public class MM_1R1W_A23 extends MM_1R1W_ABSTRACT implements MacroLike
{
  /**
   * Returns the same label as getActualAlgo, so the two never differ for this class.
   */
  @Override
  public String getAlgo()
  {
    return "1R1W_A23";
  }

  @Override
  public String getActualAlgo()
  {
    return "1R1W_A23";
  }

  /**
   * Extends the parent's list with _dpRef, the cache that getMacroDynamicPower fills on first
   * call.
   */
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  /**
   * The hash comes only from _types and is computed on the first call, then reused from
   * _hashCodeRef.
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
   * Requires the exact same runtime class, not a subclass, and equal _types, meaning the same
   * sub-macros with the same counts. n, ws, bP, p, wP, numBanks and gateCount are not compared, so
   * objects differing only in those are equal.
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

    MM_1R1W_A23 other = (MM_1R1W_A23) obj;

    return _types.equals(other._types);
  }

  /**
   * Frequency, word count and width go to MM_1R1W_ABSTRACT; the rest is kept here.
   * getNonFloppedLatency calls getLatency on type1, type2 and type3, so all three must be non-null
   * by then.
   */
  public MM_1R1W_A23(AlgoRunner      _ar,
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
                     MacroLike       type2, int type2_n,
                     MacroLike       type3, int type3_n)
  {
    super(_ar, _ax, f, w, b);

    this.type1     = type1;
    this.type1_n   = type1_n;
    this.type2     = type2;
    this.type2_n   = type2_n;
    this.type3     = type3;
    this.type3_n   = type3_n;
    this.n         = n;
    this.ws        = ws;
    this.bP        = bP;
    this.p         = p;
    this.wP        = wP;
    this.numBanks  = numBanks;
    this.gateCount = gateCount;

    // The LinkedHashMap keeps insertion order type1, type2, type3, so iteration and toString
    // output follow that order.
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
    _types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
  }

  /**
   * Hands out the live map rather than a copy; it is the same map that equals and hashCode read.
   */
  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower()
  {
    // A non-null cached table is returned as is; otherwise it is built once from the breakup _c
    // and stored.
    MacroDynamicPower mdyn = _dpRef.get();

    if (mdyn == null)
      {
        mdyn = new MacroDynamicPower();
        CellCountBreakup _c = getCellCountBreakup();
        mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

        // Port terms: RS and WS come from type2, with WS counted twice via mult(2, ...); RB and WB
        // come from type1; RC and WC come from type3.
        DynamicPowerBreakup   RS = AlgoUtils.dpb(type2, "1R", _c);
        DynamicPowerBreakup   WS = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);
        DynamicPowerBreakup   RB = AlgoUtils.dpb(type1, "1R", _c);
        DynamicPowerBreakup   WB = AlgoUtils.dpb(type1, "1W", _c);
        DynamicPowerBreakup   RC = AlgoUtils.dpb(type3, "1R", _c);
        DynamicPowerBreakup   WC = AlgoUtils.dpb(type3, "1W", _c);

        // 1R port: the read cost is type2's read plus AlgoUtils.max of the type1 and type3 reads,
        // so only one of those two is charged; the write side is left null.
        mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.add(RS, AlgoUtils.max(RB, RC), _c));
        mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
        mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
        // 1W port: the write cost is type2's read RS plus AlgoUtils.max of the type1 and type3
        // writes; the read side is null.
        mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.add(RS, AlgoUtils.max(WB, WC), _c));

        mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.add(RS, RB, _c));
        // 1R1W write charges every term except RB: RS + WS + WB + RC + WC.
        mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c), RC, _c), WC, _c));

        // Fills each missing total from the read and write sides. If one side is null, the other
        // is used alone; otherwise the two are added. For example, 1R has read RS+max(RB,RC) and a
        // null write, so its total is that read. 1R1W gets (RS+RB) + (RS+WS+WB+RC+WC).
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
   * type1 and type3 sit in parallel and type2 in series. For example, latencies 2, 3 and 1 give
   * max(2,3)+1 = 4.
   */
  @Override
  public Latency getNonFloppedLatency()
  {
    return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type3.getLatency()), type2.getLatency());
  }

  /**
   * Lazy caches, empty until hashCode or getMacroDynamicPower first fills them.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  /**
   * Role tags: type1 is BASE; type2 and type3 are UNDEFINED.
   */
  public static final Roles type1_roles = new Roles("BASE");
  private final MacroArray<MacroLike> type1;
  private final int type1_n;

  public static final Roles type2_roles = new Roles("UNDEFINED");
  private final MacroLike type2;
  private final int type2_n;

  public static final Roles type3_roles = new Roles("UNDEFINED");
  private final MacroLike type3;
  private final int type3_n;

  private final BankCount n;
  private final WordsArray ws;
  private final Bits       bP;
  private final Bits       p;
  private final Words      wP;
  private final NumBanks   numBanks;
  private final Double     gateCount;

  /**
   * Maps each key "type1" to "type3" to a pair of sub-macro and instance count.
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
    // The AtomicReference fields print their current contents, so they show null before the first
    // hashCode or power call.
    return "MM_1R1W_A23(" +
    "type1=" + type1 + ", " +
    "type1_n=" + type1_n + ", " +
    "type2=" + type2 + ", " +
    "type2_n=" + type2_n + ", " +
    "type3=" + type3 + ", " +
    "type3_n=" + type3_n + ", " +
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
