/*
 * Estimates a macro built from one array of sub-macros, type1, deriving the dynamic power of each
 * port combination from type1's single-read and single-write figures scaled by the bank count m.
 * The power table is built on first request and cached in _dpRef, which is also handed out for
 * cleanup before reporting. Equality and hashing rest only on the _types map, and latency is
 * passed straight through from type1.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

public class MM_2RU_Z110 extends MM_2RU_ABSTRACT implements MacroLike {

  /**
   * type1 and type1_n become the single "type1" entry of _types, so they alone decide equals and
   * hashCode.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  /**
   * Static and shared by every instance; it is not stored in _types and so plays no part in
   * equality.
   */
  public final static Roles type1_roles = new Roles("BASE");
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Words wP;
  private final BankCount m;

  private final NumBanks numBanks;
  private final Double gateCount;
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  /**
   * Holds the hash of _types once it is computed; since types() hands out the live map, changing
   * that map afterwards would leave this cached value out of step.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  /**
   * Cached power table; while it is empty, getMacroDynamicPower rebuilds it from type1.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public String getAlgo() {
    return "2RU_Z110";
  }

  @Override
  public String getActualAlgo() {
    return "2RU_Z110";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.<AtomicReference<?>>newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    // Two threads may both miss the cache and compute it, but both read the same map and store the
    // same number.
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires an exact class match, so a subclass instance never equals this one even when its
    // types are equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    MM_2RU_Z110 other = (MM_2RU_Z110) obj;
    return _types.equals(other._types);
  }

  /**
   * Only type1 and type1_n reach _types, so two instances that differ only in n, ws, bP, wP, m,
   * numBanks or gateCount compare equal and share a hash.
   */
  public MM_2RU_Z110(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Words wP, BankCount m, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wP = wP;
    this.m = m;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<>(type1, type1_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
      DynamicPowerBreakup R1 = RB;
      // R2 and W each charge m minus one extra base reads: with m = 3, R2 is RB plus 2 times RB
      // and W is WB plus 2 times RB; with m = 1 they reduce to RB and WB.
      DynamicPowerBreakup R2 = AlgoUtils.add(R1, AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c), _c);
      DynamicPowerBreakup W = AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c), _c);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), R1);
      // 2R is simply two single reads; R2 is used only inside the 2R1W total.
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(R1, R1, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), W);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(R1, W, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(R2, W, _c));
      // Any capability that still lacks a total gets read plus write, or whichever of the two is
      // present.
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
        }
      }
      // Stored only after the whole table is built, so later calls reuse it instead of recomputing
      // it.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    return type1.getLatency();
  }

  @Override
  public String toString() {
    return "MM_2RU_Z110(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wP=" + this.wP + ", m=" + this.m + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
