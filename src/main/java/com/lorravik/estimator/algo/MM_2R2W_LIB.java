/*
 * Models a 2R2W macro from one child macro, type1, counted type1_n times and stored in _types.
 * That map alone drives equals and the cached hashCode. Dynamic power is built lazily into _dpRef.
 * Each port capability's total is taken from type1 using that same capability string, and no
 * separate read or write breakups are added. Capabilities still without a total afterwards get one
 * from whatever read and write breakups they hold. Latency comes from type1; bank count and gate
 * count are returned as given.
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

public class MM_2R2W_LIB extends MM_2R2W_ABSTRACT implements MacroLike
{

  public static final Roles type1_roles = new Roles("BASE");



  @Override
  public String getAlgo()
  {
    return "2R2W_LIB";
  }

  @Override
  public String getActualAlgo()
  {
    return "2R2W_LIB";
  }


  /**
   * Child macro that supplies each capability's power breakup and the non-flopped latency.
   */
  private final MacroLike type1;

  /**
   * Stored with type1 in _types; used here only for equality, hashing and toString.
   */
  private final int type1_n;


  private final NumBanks numBanks;

  private final Double gateCount;



  /**
   * Single entry "type1" mapped to (type1, type1_n); numBanks, gateCount and the superclass
   * arguments play no part in equality.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    // Adds the cached dynamic power ref to the inherited list; the hash cache ref is not added.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference();

  @Override
  public int hashCode()
  {
    // Computed from _types on the first call, then read back from _hashCodeRef.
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
    // Exact class comparison, so subclasses never compare equal to this class.
    if (getClass() != obj.getClass())
      return false;
    MM_2R2W_LIB other = (MM_2R2W_LIB) obj;
    return _types.equals(other._types);
  }


  public MM_2R2W_LIB(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,



                         NumBanks numBanks, Double gateCount,


                         MacroLike type1, int type1_n
  )
  {
    super(ar, ax, frequency, words, bits);
    this.type1 = type1;
    this.type1_n = type1_n;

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
    // Rebuilt only when _dpRef holds null, either on first use or after the ref has been set to
    // null.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null)
    {
      mdyn = new MacroDynamicPower();

      // One cell count breakup is shared by every breakup built below.
      CellCountBreakup _c = this.getCellCountBreakup();

      mdyn.addForTotal(PortCapability.portCap("NOOP"),
          new DynamicPowerBreakup(_c));

      // Each capability's total is the type1 breakup for the identical string, so "1R1W" asks
      // type1 for "1R1W" instead of combining "1R" and "1W".
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));


      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R1W", _c));

        mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", _c));
        mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", _c));
        mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R1W", _c));
        mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R2W", _c));
        mdyn = mdyn.addForTotal(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2R2W", _c));


      // Fill in the total for the dynamicPowerMapping
      for (PortCapability pc : mdyn.portCapSet())
      {
        // Only capabilities whose total is still null reach the body, for example one for which
        // dpb returned null.
        if (mdyn.getForTotal(pc) == null)
        {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          // The total is w if r is null, r if w is null, otherwise r.add(w, _c); with both null it
          // stays null.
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
    return "MM_2R2W_LIB(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
