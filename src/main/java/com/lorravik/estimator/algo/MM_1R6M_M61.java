/*
 * Models a macro built from two groups of sub-macros, type1 and type2, each paired with a count,
 * and derives its per-port dynamic power and its latency from them. The constructor stores every
 * input and records both groups with their counts in the ordered _types map, which is the only
 * state equals and hashCode look at. getMacroDynamicPower builds its table on the first call and
 * caches it in _dpRef, and hashCode caches its value in _hashCodeRef. _dpRef is added to the list
 * from allRefsToCleanupBeforeReporting. n, ws and bP are stored and printed by toString but not
 * read by any other method here.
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

public class MM_1R6M_M61 extends MM_1R6M_ABSTRACT implements MacroLike {
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");
  private final MacroArray<MacroLike> type2;
  private final int type2_n;
  public static final Roles type2_roles = new Roles("UNDEFINED");

  @Override
  public String getAlgo() {
    return "1R6M_M61";
  }

  @Override
  public String getActualAlgo() {
    return "1R6M_M61";
  }

  private final BankCount n;

  private final WordsArray ws;

  private final Bits bP;

  private final NumBanks numBanks;

  private final Double gateCount;

  /**
   * Holds "type1" then "type2", in that insertion order, each mapped to its group and count. Two
   * instances with equal groups and counts compare equal even if n, ws, bP, numBanks or gateCount
   * differ.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  /**
   * _types is filled only in the constructor, so once this cached hash is set it stays valid for
   * the object's lifetime.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // The get, check and set are separate steps, so two threads calling at once may each build a
    // table; whichever set runs last is the one kept.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup cellCountBreakup = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"),
          new DynamicPowerBreakup(cellCountBreakup));
      // RB is type1's "1R" power; DQ adds type2's "1W" power to it, so a read is priced as a type1
      // read plus a type2 write.
      DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R",
          cellCountBreakup);
      DynamicPowerBreakup DQ = AlgoUtils.add(RB,
          AlgoUtils.dpb(type2, "1W", cellCountBreakup), cellCountBreakup);
      // WB prices each modify port as a type1 write plus a type2 read.
      DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.dpb(type1, "1W", cellCountBreakup),
          AlgoUtils.dpb(type2, "1R", cellCountBreakup), cellCountBreakup);
      // Every capability with an R takes DQ as its read cost, and every capability with k M ports
      // takes k times WB as its write cost. For example, "1R3M" reads DQ and writes 3*WB. Null is
      // stored for a side that has no cost. Each result is reassigned to mdyn because the add
      // methods return a MacroDynamicPower.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), DQ);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
      mdyn = mdyn.addForRead(PortCapability.portCap("1M"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1M"), WB);
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1M"), DQ);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1M"), WB);
      mdyn = mdyn.addForRead(PortCapability.portCap("2M"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2M"), AlgoUtils.mult(2, WB, cellCountBreakup));
      mdyn = mdyn.addForRead(PortCapability.portCap("1R2M"), DQ);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R2M"), AlgoUtils.mult(2, WB, cellCountBreakup));
      mdyn = mdyn.addForRead(PortCapability.portCap("3M"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("3M"), AlgoUtils.mult(3, WB, cellCountBreakup));
      mdyn = mdyn.addForRead(PortCapability.portCap("1R3M"), DQ);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R3M"), AlgoUtils.mult(3, WB, cellCountBreakup));
      mdyn = mdyn.addForRead(PortCapability.portCap("4M"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("4M"), AlgoUtils.mult(4, WB, cellCountBreakup));
      mdyn = mdyn.addForRead(PortCapability.portCap("1R4M"), DQ);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R4M"), AlgoUtils.mult(4, WB, cellCountBreakup));
      mdyn = mdyn.addForRead(PortCapability.portCap("5M"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("5M"), AlgoUtils.mult(5, WB, cellCountBreakup));
      mdyn = mdyn.addForRead(PortCapability.portCap("1R5M"), DQ);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R5M"), AlgoUtils.mult(5, WB, cellCountBreakup));
      mdyn = mdyn.addForRead(PortCapability.portCap("6M"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("6M"), AlgoUtils.mult(6, WB, cellCountBreakup));
      mdyn = mdyn.addForRead(PortCapability.portCap("1R6M"), DQ);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R6M"), AlgoUtils.mult(6, WB, cellCountBreakup));
      // Set total for any missing portcaps
      for (PortCapability pc : mdyn.portCapSet()) {
        // Capabilities that already have a total keep it. Others get read plus write, or whichever
        // side is non-null: "1R2M" gets DQ added to 2*WB, while "2M" gets 2*WB alone.
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, cellCountBreakup));
        }
      }
      // The cache is set only after the table is complete, so no caller sees a partly filled
      // table.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // The result is the largest latency among the type1 sub-macros plus one; type2 does not affect
    // it. For example, a type1 maximum of 3 gives 4.
    return AlgoUtils.add(AlgoUtils.max(type1.getLatency()), 1);
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // _hashCodeRef is not added because the hash depends only on _types.
    List<AtomicReference<?
        >> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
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
    // An exact class comparison, so an instance of a subclass is never equal to this class.
    if (getClass() != obj.getClass())
      return false;
    MM_1R6M_M61 other = (MM_1R6M_M61) obj;
    return _types.equals(other._types);
  }

  public MM_1R6M_M61(AlgoRunner ar, AlgoContext ax, Frequency frequency,
      Words words, Bits bits, BankCount n, WordsArray ws, Bits bP,
      NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1,
      int type1_n, MacroArray<MacroLike> type2, int type2_n) {
    super(ar, ax, frequency, words, bits);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<>(type1, type1_n));
    _types.put("type2", new Utils.Pair<>(type2, type2_n));
  }

  @Override
  public String toString() {
    // The accessors are called instead of the fields, so a subclass override would show. The two
    // AtomicReferences print their current contents, so the output changes once hashCode or
    // getMacroDynamicPower has run.
    return "MM_1R6M_M61(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
