/*
 * Models a memory macro built from an array of type1 base macros plus one type2 macro, and prices
 * each port capability's dynamic power from both parts' 1R and 1W figures. It records a separate
 * read part and write part for each capability, and a closing loop sums them into a total wherever
 * no total is set. Equality and the cached hash code depend only on _types, which holds type1 and
 * then type2 with their counts. The power result is built on the first call, cached in _dpRef and
 * exposed for reset through allRefsToCleanupBeforeReporting; latency is the larger of the two
 * parts' latencies.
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

import lombok.ToString;
import lombok.val;

@ToString
public class MM_1R1RW_A100 extends MM_1R1RW_ABSTRACT implements MacroLike {
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");
  /**
   * Single extra macro whose read and write costs are added to the 2R, 1W and 1R1W figures.
   */
  private final MacroLike type2;
  private final int type2_n;
  public static final Roles type2_roles = new Roles("BASE");

  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Words wP;
  private final NumBanks numBanks;
  /**
   * Returned unchanged by getGateCount; like the other sizing fields, it is not part of equality.
   */
  private final Double gateCount;

  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    val ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  // Computed once from _types and cached.
  @Override
  public int hashCode() {
    // Lazily filled hash; it stays correct only while the map returned by types() is not changed
    // after the first hashCode call.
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
    // Exact class match, so an instance of a subclass never equals this one, even with equal
    // _types.
    if (getClass() != obj.getClass()) {
      return false;
    }
    MM_1R1RW_A100 other = (MM_1R1RW_A100) obj;
    return _types.equals(other._types);
  }

  @Override
  public String getAlgo() {
    return "1R1RW_A100";
  }

  @Override
  public String getActualAlgo() {
    return "1R1RW_A100";
  }

  public MM_1R1RW_A100(
      AlgoRunner _ar,
      AlgoContext _ax,
      Frequency f,
      Words w,
      Bits b,
      BankCount n,
      WordsArray ws,
      Bits bP,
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
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    this._types = Utils.newLinkedHashMap();
    this._types.put("type1", new Utils.Pair<>(type1, type1_n));
    this._types.put("type2", new Utils.Pair<>(type2, type2_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // Returns the cached result when there is one; otherwise builds it and stores it only at the
    // end.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      val _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      // RB and WB are one base macro's read and write power; RC and WC are the type2 macro's.
      val RB = AlgoUtils.dpb(type1, "1R", _c);
      val WB = AlgoUtils.dpb(type1, "1W", _c);
      val RC = AlgoUtils.dpb(type2, "1R", _c);
      val WC = AlgoUtils.dpb(type2, "1W", _c);
      val g1R = RB;
      // Two reads cost n base reads plus one type2 read; for example, n = 2 gives 2 * RB + RC.
      val g2R = AlgoUtils.add(AlgoUtils.mult(n, RB, _c), RC, _c);
      // A write costs one base write, n-1 base reads and one type2 write.
      val g1W =
          AlgoUtils.add(
              AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c), WC, _c);
      // The write side of 1R1W is g1W plus one more type2 read.
      val g1W_RMW =
          AlgoUtils.add(
              AlgoUtils.add(
                  AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c), WC, _c),
              RC,
              _c);

      // Each capability gets a read part and a write part, with null on the side it doesn't use;
      // when no total is set, the loop takes whichever side is present as the total.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), g1R);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
      mdyn = mdyn.addForRead(PortCapability.portCap("2R"), g2R);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
      mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), g1W);
      // The 1R1W total comes out as g1R + g1W_RMW; with n = 2 that is RB + (WB + RB + WC + RC) = 2
      // * RB + WB + WC + RC.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), g1R);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), g1W_RMW);
      // Port capabilities without a total get one from their read and write parts.
      for (PortCapability pc : mdyn.portCapSet())
        if (mdyn.getForTotal(pc) == null) {
          val r = mdyn.getForRead(pc);
          val w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
        }
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // The slower of the two parts sets the latency.
    return AlgoUtils.max(type1.getLatency(), type2.getLatency());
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
