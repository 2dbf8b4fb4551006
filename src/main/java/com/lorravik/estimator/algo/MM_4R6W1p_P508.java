/*
 * Models a macro built from one array of sub-macros, type1, taken type1_n times, and derives its
 * power, latency and identity from that array. The constructor stores the sizing values it is
 * given and puts the type1 array with its count into _types, and only _types decides equals and
 * hashCode. Dynamic power is built on the first request from type1's single-read and single-write
 * figures and then cached in _dpRef. _dpRef is listed for cleanup before reporting, and the hash
 * code is cached in the same way.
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

import lombok.ToString;

@ToString
public class MM_4R6W1p_P508 extends MM_4R6W1p_ABSTRACT implements MacroLike {

  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");

  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Words wP;
  private final NumBanks numBanks;
  private final Double gateCount;

  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  /**
   * Holds the hash of _types once it has been computed; null means it has not been computed yet.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override public String getAlgo() {
    return "4R6W1p_P508";
  }

  @Override public String getActualAlgo() {
    return "4R6W1p_P508";
  }

  /**
   * Adds the dynamic-power cache so it can be cleared before reporting; the hash-code cache is not
   * added.
   */
  @Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      // The hash is taken from _types alone, which matches equals, so equal objects always give
      // the same hash.
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Uses an exact class match, so a subclass instance never equals an instance of this class.
    if (getClass() != obj.getClass())
      return false;
    MM_4R6W1p_P508 other = (MM_4R6W1p_P508) obj;
    return _types.equals(other._types);
  }

  public MM_4R6W1p_P508(
    AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws,
    Bits bP, Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1,
    int type1_n
  ) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;

    // Holds a single entry, "type1", which pairs the sub-macro array with its repeat count.
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
  }

  @Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  /**
   * Computes the power map once and reuses it until _dpRef is cleared. Without the cache, every
   * call would rebuild all the port capabilities.
   */
  @Override public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();

      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // RB is type1's single-read figure and WB its single-write figure; every capability total
      // below is built from these two.
      DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);

      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));
      // Each pure-write total is WB multiplied by the number of writes, and each mixed total adds
      // one RB; for example, "1R3W" is RB plus 3 times WB.
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(RB, AlgoUtils.mult(3, WB, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(RB, AlgoUtils.mult(4, WB, _c), _c));

      // Derive any missing total from the read and write parts of that port capability
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          // If only one of read or write is present it is used as it is; if both are present they
          // are added together. If both are null, the total stays null.
          mdyn = mdyn.addForTotal(pc, (r == null) ? w : (w == null) ? r : r.add(w, _c));
        }
      }

      // Later calls return this same object until cleanup resets the reference.
      _dpRef.set(mdyn);
    }

    return mdyn;
  }

  @Override public Latency getNonFloppedLatency() {
    // Reduces the latencies reported by the type1 array with AlgoUtils.max.
    return AlgoUtils.max(type1.getLatency());
  }

  @Override public NumBanks getNumBanks() {
    // Returned exactly as passed to the constructor; nothing here derives it from type1.
    return numBanks;
  }

  @Override public Double getGateCount() {
    return gateCount;
  }
}
