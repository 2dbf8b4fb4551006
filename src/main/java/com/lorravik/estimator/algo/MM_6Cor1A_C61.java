/*
 * Models a macro built from one component macro, type1, and derives its dynamic power for each
 * port capability from that component's read and write power. The constructor stores type1 and its
 * count in an insertion-ordered types map. That map is the only input to equals and hashCode.
 * getMacroDynamicPower builds its table once and caches it in _dpRef, which
 * allRefsToCleanupBeforeReporting lists. Latency is the component's latency plus one.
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

import lombok.ToString;

@ToString
public class MM_6Cor1A_C61 extends MM_6Cor1A_ABSTRACT implements MacroLike {

  @Override public String getAlgo() { return "6Cor1A_C61"; }
  @Override public String getActualAlgo() { return "6Cor1A_C61"; }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Starts from the superclass's references and appends the power-table cache, so the list
    // covers both.
    List<AtomicReference<?>> ret = Utils.<AtomicReference<?>>newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  /**
   * Lazily computed hash taken from _types alone; changing the map returned by types() after the
   * first hashCode call leaves this cached value stale.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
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
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    MM_6Cor1A_C61 other = (MM_6Cor1A_C61) obj;
    // Only _types is compared, so two instances built with the same type1 and type1_n are equal
    // even when their frequency, words, bits, bank or gate-count arguments differ.
    return _types.equals(other._types);
  }

  private final MacroLike type1; private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");


  private final BankCount n;
  private final Bits bP;
  private final NumBanks numBanks;
  private final Double gateCount;

  public MM_6Cor1A_C61(AlgoRunner _ar, AlgoContext _ax,
      Frequency f, Words w, Bits b,
      BankCount n, Bits bP, NumBanks numBanks, Double gateCount,
      MacroLike type1, int type1_n) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1; this.type1_n = type1_n;
    this.n = n; this.bP = bP; this.numBanks = numBanks; this.gateCount = gateCount;
    // Holds a single entry keyed "type1" that pairs the component with its count; types() hands
    // out this same map.
    this._types = Utils.newLinkedHashMap();
    this._types.put("type1", new Utils.Pair<Object,Integer>(type1, type1_n));
  }

  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  @Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }


  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // Concurrent first calls can each build a table, and the last one set wins; later calls return
    // the cached one.
    MacroDynamicPower mdyn = _dpRef.get(); if (mdyn != null) { return mdyn; }
    mdyn = new MacroDynamicPower();
    CellCountBreakup _c = getCellCountBreakup();
    mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
    // RB and WB are the component's 1R and 1W power, and every numbered total below is built from
    // these two.
    DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
    DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
    mdyn = mdyn.addForTotal(PortCapability.portCap("1C"), AlgoUtils.add(RB, WB, _c));
    // Each kC total passes multiplier k to both RB and WB through AlgoUtils.mult before adding
    // them; for example, 3C uses 3 for each part.
    mdyn = mdyn.addForTotal(PortCapability.portCap("2C"), AlgoUtils.add(AlgoUtils.mult(2, RB, _c), AlgoUtils.mult(2, WB, _c), _c));
    mdyn = mdyn.addForTotal(PortCapability.portCap("3C"), AlgoUtils.add(AlgoUtils.mult(3, RB, _c), AlgoUtils.mult(3, WB, _c), _c));
    mdyn = mdyn.addForTotal(PortCapability.portCap("4C"), AlgoUtils.add(AlgoUtils.mult(4, RB, _c), AlgoUtils.mult(4, WB, _c), _c));
    mdyn = mdyn.addForTotal(PortCapability.portCap("5C"), AlgoUtils.add(AlgoUtils.mult(5, RB, _c), AlgoUtils.mult(5, WB, _c), _c));
    mdyn = mdyn.addForTotal(PortCapability.portCap("6C"), AlgoUtils.add(AlgoUtils.mult(6, RB, _c), AlgoUtils.mult(6, WB, _c), _c));
    // 1A gets the same six-read plus six-write combination as 6C.
    mdyn = mdyn.addForTotal(PortCapability.portCap("1A"), AlgoUtils.add(AlgoUtils.mult(6, RB, _c), AlgoUtils.mult(6, WB, _c), _c));

    // fill in missing totals from the read and write parts
    for (PortCapability pc : mdyn.portCapSet()) {
      if (mdyn.getForTotal(pc) == null) {
        DynamicPowerBreakup r = mdyn.getForRead(pc);
        DynamicPowerBreakup w = mdyn.getForWrite(pc);
        // A missing total falls back to the write part when read is null, to the read part when
        // write is null, or to their sum when both exist; when both are null, null is stored.
        mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
      }
    }
    _dpRef.set(mdyn);
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // One is added to type1's latency, so a component latency of 2 gives 3.
    return AlgoUtils.add(type1.getLatency(), 1);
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
