/*
 * Models a macro built from a single component macro, type1, and derives its dynamic power and
 * latency from it. getMacroDynamicPower builds power totals per port capability from type1's
 * one-read and one-write breakups and caches the result in _dpRef. allRefsToCleanupBeforeReporting
 * exposes that cache so it can be reset. equals and hashCode depend only on the _types map filled
 * in the constructor, so the other constructor arguments never affect identity.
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

public class MM_4Cor1A_C41 extends MM_4Cor1A_ABSTRACT implements MacroLike {
  public String getAlgo() { return "4Cor1A_C41"; }
  public String getActualAlgo() { return "4Cor1A_C41"; }
  /**
   * Extends the parent's list with _dpRef, so resetting the returned references also covers the
   * cached power; if _dpRef goes back to null, the next getMacroDynamicPower call rebuilds it.
   */
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    // The hash comes from _types alone and is computed on the first call, then reused from
    // _hashCodeRef.
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires an exact class match, so an instance of any other class never equals a C41, even
    // with equal _types.
    if (getClass() != obj.getClass())
      return false;
    MM_4Cor1A_C41 other = (MM_4Cor1A_C41) obj;
    // Only type1 and type1_n are compared, through _types; n, bP, numBanks, gateCount and the
    // frequency, words and bits passed to the parent play no part.
    return _types.equals(other._types);
  }



  private final MacroLike type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");
  private final BankCount n;
  private final Bits bP;
  private final NumBanks numBanks;
  private final Double gateCount;
  /**
   * Holds one entry, "type1", mapped to the pair (type1, type1_n); this map is the sole input to
   * equals and hashCode.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
  public MM_4Cor1A_C41(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Bits bP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.n = n;
    this.bP = bP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    this._types = Utils.newLinkedHashMap();
    this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
  }
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }
  public MacroDynamicPower getMacroDynamicPower() {
    // Null means the power has not been built yet or the reference was reset.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      // RB and WB are type1's breakups for one read and one write, both resolved against this
      // macro's cell-count breakup _c.
      DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
      // Each kC total is k reads plus k writes of type1: 1C is RB+WB, 2C is 2·RB+2·WB, and so on
      // up to 4C.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1C"), AlgoUtils.add(RB,WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("2C"), AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), RB, _c), AlgoUtils.mult(Integer.valueOf(2), WB, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("3C"), AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(3), RB, _c), AlgoUtils.mult(Integer.valueOf(3), WB, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("4C"), AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(4), RB, _c), AlgoUtils.mult(Integer.valueOf(4), WB, _c), _c));
      // 1A uses the same four reads plus four writes as 4C.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1A"), AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(4), RB, _c), AlgoUtils.mult(Integer.valueOf(4), WB, _c), _c));

      // Fill in any missing totals from the read and write breakups
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          // For a capability without a total, uses the write breakup when there is no read
          // breakup, the read breakup when there is no write breakup, and their sum when both
          // exist; if both are null, the total stays null.
          mdyn = mdyn.addForTotal(pc, (r== null) ? w : ((w == null) ? r : r.add(w, _c)));
        }
      }
      _dpRef.set(mdyn);
    }
    return mdyn;
  }
  public Latency getNonFloppedLatency() {
    // Adds 1 to type1's latency through AlgoUtils.add; a type1 latency of 2 gives 3.
    return AlgoUtils.add(type1.getLatency(), Integer.valueOf(1));
  }
  @Override
  public String toString() {
    // The two AtomicReference fields print their current contents, so the text changes once
    // hashCode or getMacroDynamicPower has run.
    return "MM_4Cor1A_C41(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", bP=" + this.bP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
  }
  
  @Override
  public NumBanks getNumBanks() {
    return this.numBanks;
  }
  
  @Override
  public Double getGateCount() {
    return this.gateCount;
  }
}
