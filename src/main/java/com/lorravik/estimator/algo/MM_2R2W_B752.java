/*
 * Models a 2R2W macro built from one child macro, type1, counted type1_n times. The pair goes into
 * the ordered _types map, and equals and hashCode use only that map. Dynamic power is built lazily
 * and cached in _dpRef, which is also reported for cleanup. For each port capability, the read and
 * write breakups come from type1 with a single-direction port string. Any capability still without
 * a total then gets one formed from its read and write parts. Latency comes from type1; bank count
 * and gate count are returned as passed in.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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

public class MM_2R2W_B752 extends MM_2R2W_ABSTRACT implements MacroLike
{

  public static final Roles type1_roles = new Roles("BASE");



  @Override
  public String getAlgo()
  {
    return "2R2W_B752";
  }

  @Override
  public String getActualAlgo()
  {
    return "2R2W_B752";
  }


  /**
   * Child macro that supplies every non-null read and write breakup and the non-flopped latency.
   */
  private final MacroLike type1;

  /**
   * Paired with type1 in _types; in this class it feeds only equality, hashing and toString.
   */
  private final int type1_n;

  /**
   * bP and wP appear only in toString here; they affect neither equality nor power.
   */
  private final Bits bP;

  private final Words wP;


  private final NumBanks numBanks;

  private final Double gateCount;



  /**
   * Holds the single entry "type1" mapped to (type1, type1_n), so instances differing only in bP,
   * wP, numBanks, gateCount or the superclass arguments compare equal.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    // Adds _dpRef to the inherited list; _hashCodeRef is not included.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference();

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

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires the exact class, so a subclass instance never equals this one even with equal
    // _types.
    if (getClass() != obj.getClass())
      return false;
    MM_2R2W_B752 other = (MM_2R2W_B752) obj;
    return _types.equals(other._types);
  }


  public MM_2R2W_B752(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,


                          Bits bP, Words wP, NumBanks numBanks, Double gateCount,


                          MacroLike type1, int type1_n
  )
  {
    super(ar, ax, frequency, words, bits);
    this.type1 = type1;
    this.type1_n = type1_n;

    this.bP = bP;
    this.wP = wP;

    this.numBanks = numBanks;
    this.gateCount = gateCount;

    this._types = Utils.newLinkedHashMap();
    this._types.put("type1", new Utils.Pair(type1, type1_n));
  }



  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
    return _types;
  }

  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public MacroDynamicPower getMacroDynamicPower()
  {
    // If _dpRef holds null, because this is the first call or the ref was set to null, the map is
    // rebuilt; otherwise the cached object is returned.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null)
    {
      mdyn = new MacroDynamicPower();

      // The same cell count breakup is passed to every breakup built below.
      CellCountBreakup _c = this.getCellCountBreakup();

      mdyn.addForTotal(PortCapability.portCap("NOOP"),
          new DynamicPowerBreakup(_c));

      // A read-only capability gets a read breakup and a null write, and a write-only one the
      // reverse; for example, 2W gets a null read and a write from type1's "2W".
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
      mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
      mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
      mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", _c));
      // Mixed capabilities reuse single-direction strings: for example, 2R1W reads with "2R" and
      // writes with "1W".
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
      mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));
      mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "2W", _c));
      mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2W", _c));

      // Fill in the total for the dynamicPowerMapping
      for (PortCapability pc : mdyn.portCapSet())
      {
        if (mdyn.getForTotal(pc) == null)
        {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          // The total is w when r is null, r when w is null, else r.add(w, _c); so 1R's total is
          // its read breakup, and 2R2W's is the "2R" read plus the "2W" write.
          mdyn = mdyn.addForTotal(pc, (r == null) ? w : (w == null) ? r : r.add(w, _c));
        }
      }

      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() { return type1.getLatency(); }

  @Override
  public String toString() {
    return "MM_2R2W_B752(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", bP=" + this.bP + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
