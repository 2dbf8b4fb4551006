/*
 * Estimates a macro built from three parts: an array of sub-macros type1 and a macro type2, both
 * in the base role, plus a macro type3 whose costs are added on top. Each power figure takes the
 * larger of type1 and type2 for a base access and adds type3's read cost RS, which is charged in
 * every port total. The table is built on first request and cached in _dpRef. Equality and hashing
 * use only the three-entry _types map, and latency adds type3 to the slower of the two base parts.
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

public class MM_2RW_A50 extends MM_2RW_ABSTRACT implements MacroLike {

  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public final static Roles type1_roles = new Roles("BASE");
  private final MacroLike type2;
  private final int type2_n;
  public final static Roles type2_roles = new Roles("BASE");
  private final MacroLike type3;
  private final int type3_n;
  /**
   * Unlike the other two types, type3 carries the "UNDEFINED" role.
   */
  public final static Roles type3_roles = new Roles("UNDEFINED");
  private final BankCount n;
  private final WordsArray ws;
  private final Words wP;
  private final Bits p;

  private final NumBanks numBanks;
  private final Double gateCount;
  /**
   * Filled in the order type1, type2, type3, but LinkedHashMap.equals ignores order, so only the
   * macros and counts matter for equality.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public String getAlgo() {
    return "2RW_A50";
  }

  @Override
  public String getActualAlgo() {
    return "2RW_A50";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.<AtomicReference<?>>newArrList(super.allRefsToCleanupBeforeReporting());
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
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    MM_2RW_A50 other = (MM_2RW_A50) obj;
    return _types.equals(other._types);
  }

  /**
   * n, ws, wP, p, numBanks and gateCount are kept out of _types, so they do not affect equality or
   * hashing.
   */
  public MM_2RW_A50(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Words wP, Bits p, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.type3 = type3;
    this.type3_n = type3_n;
    this.n = n;
    this.ws = ws;
    this.wP = wP;
    this.p = p;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<>(type1, type1_n));
    _types.put("type2", new Utils.Pair<>(type2, type2_n));
    _types.put("type3", new Utils.Pair<>(type3, type3_n));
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
      DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
      // A type3 write is charged twice, so WS is double type3's 1W figure.
      DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
      // Each base figure keeps the larger of type1 and type2, so the estimate follows whichever
      // base part costs more for that access.
      DynamicPowerBreakup RB = AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
      DynamicPowerBreakup RR = AlgoUtils.max(AlgoUtils.dpb(type1, "2R", _c), AlgoUtils.dpb(type2, "2R", _c));
      DynamicPowerBreakup WB = AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));
      DynamicPowerBreakup g1R_G = AlgoUtils.add(RS, RB, _c);
      // Two reads cost two RS plus the larger of two separate single base reads or one base dual
      // read: with RB at 3 and RR at 5, the max of 6 and 5 keeps 6.
      DynamicPowerBreakup g2R_G = AlgoUtils.add(AlgoUtils.add(RS, RS, _c), AlgoUtils.max(AlgoUtils.mult(2, RB, _c), RR), _c);
      DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c);
      // Adds one more RS and WB to the single write, so 2W holds RS twice, WS once and WB twice.
      DynamicPowerBreakup g2W_G = AlgoUtils.add(AlgoUtils.add(g1W_G, RS, _c), WB, _c);
      // The 1R1W total is the plain sum of the 1R and 1W totals, with no shared cost removed.
      DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);

      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);

      // Capabilities still without a total get read plus write, or the one side that is present.
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
        }
      }

      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // The base parts act side by side and type3 follows them: type1 at 2, type2 at 3 and type3 at
    // 1 give max(2, 3) + 1 = 4.
    return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()), type3.getLatency());
  }

  @Override
  public String toString() {
    return "MM_2RW_A50(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", wP=" + this.wP + ", p=" + this.p + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
