/*
 * Models a 1R1W macro made of three single sub-macros (type1, type2, type3), each paired with an
 * instance count. The constructor puts those pairs into the ordered _types map, which is the only
 * input to equals and hashCode. getMacroDynamicPower combines the sub-macros' per-port dynamic
 * power into a table for the 1R, 1W and 1R1W capabilities. getNonFloppedLatency chains their
 * latencies. The hash and the power table are computed once and cached in AtomicReference fields.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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

public class MM_1R1W_A24 extends MM_1R1W_ABSTRACT implements MacroLike
{
  /**
   * Returns the same label as getActualAlgo.
   */
  @Override
  public String getAlgo()
  {
    return "1R1W_A24";
  }

  @Override
  public String getActualAlgo()
  {
    return "1R1W_A24";
  }

  /**
   * Adds _dpRef, the power-table cache, to whatever references the parent already lists.
   */
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  /**
   * Computed from _types on the first call and then reused from _hashCodeRef.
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
   * Only an instance of exactly this class with equal _types matches. The sizing fields n, bP, p,
   * wP, numBanks and gateCount play no part.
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

    MM_1R1W_A24 other = (MM_1R1W_A24) obj;

    return _types.equals(other._types);
  }

  /**
   * f, w and b are handed to MM_1R1W_ABSTRACT. type1, type2 and type3 must be non-null before
   * getNonFloppedLatency runs, since it calls getLatency on each.
   */
  public MM_1R1W_A24(AlgoRunner _ar,
                     AlgoContext     _ax,
                     Frequency       f,
                     Words           w,
                     Bits            b,
                     BankCount       n,
                     Bits            bP,
                     Bits            p,
                     Words           wP,
                     NumBanks        numBanks,
                     Double          gateCount,
                     MacroLike       type1, int type1_n,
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
    this.bP        = bP;
    this.p         = p;
    this.wP        = wP;
    this.numBanks  = numBanks;
    this.gateCount = gateCount;

    // Insertion order type1, type2, type3 is preserved by the LinkedHashMap.
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
    _types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
  }

  /**
   * Returns the live map that equals and hashCode also read, not a copy.
   */
  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower()
  {
    // Served from _dpRef once built; the first call builds the table around the breakup _c.
    MacroDynamicPower mdyn = _dpRef.get();

    if (mdyn == null)
      {
        mdyn = new MacroDynamicPower();
        CellCountBreakup _c = getCellCountBreakup();
        mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

        // RS and WS come from type2, with the write term doubled by mult(2, ...). RB and WB come
        // from type1, and RC and WC from type3.
        DynamicPowerBreakup   RS = AlgoUtils.dpb(type2, "1R", _c);
        DynamicPowerBreakup   WS = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);
        DynamicPowerBreakup   RB = AlgoUtils.dpb(type1, "1R", _c);
        DynamicPowerBreakup   WB = AlgoUtils.dpb(type1, "1W", _c);
        DynamicPowerBreakup   RC = AlgoUtils.dpb(type3, "1R", _c);
        DynamicPowerBreakup   WC = AlgoUtils.dpb(type3, "1W", _c);

        // Read-only 1R port: type2's read plus AlgoUtils.max of the type1 and type3 reads, so only
        // one of them is charged. Its write entry is null.
        mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.add(RS, AlgoUtils.max(RB, RC), _c));
        mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
        mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
        // Write-only 1W port: type2's read RS plus AlgoUtils.max of the type1 and type3 writes.
        mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.add(RS, AlgoUtils.max(WB, WC), _c));
        mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.add(RS, RB, _c));
        // Combined 1R1W write sums RS, WS, WB, RC and WC, leaving out only RB.
        mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c), RC, _c), WC, _c));

        // For a capability without a total, uses whichever of read and write is non-null, or their
        // sum when both exist. For example, 1W has a null read, so its total is RS+max(WB,WC).
        // 1R1W totals (RS+RB) + (RS+WS+WB+RC+WC).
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
   * type1 and type3 are taken in parallel, then type2 is added. For example, 4 and 2 with type2 at
   * 1 gives max(4,2)+1 = 5.
   */
  @Override
  public Latency getNonFloppedLatency()
  {
    return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type3.getLatency()), type2.getLatency());
  }

  /**
   * Both caches are empty until first use.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  /**
   * type1 is tagged BASE; type2 and type3 are UNDEFINED.
   */
  public static final Roles type1_roles = new Roles("BASE");
  private final MacroLike type1;
  private final int type1_n;

  public static final Roles type2_roles = new Roles("UNDEFINED");
  private final MacroLike type2;
  private final int type2_n;

  public static final Roles type3_roles = new Roles("UNDEFINED");
  private final MacroLike type3;
  private final int type3_n;

  private final BankCount n;
  private final Bits       bP;
  private final Bits       p;
  private final Words      wP;
  private final NumBanks   numBanks;
  private final Double     gateCount;

  /**
   * Each key maps to a pair of sub-macro and count.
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
    // The AtomicReference fields print their cached value, or null if not yet computed.
    return "MM_1R1W_A24(" +
    "type1=" + type1 + ", " +
    "type1_n=" + type1_n + ", " +
    "type2=" + type2 + ", " +
    "type2_n=" + type2_n + ", " +
    "type3=" + type3 + ", " +
    "type3_n=" + type3_n + ", " +
    "n=" + n + ", " +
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
