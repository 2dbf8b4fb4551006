/*
 * Models a memory macro built from one sub-macro, type1, repeated type1_n times, and derives its
 * per-port dynamic power and latency from that sub-macro. The constructor records the sizing
 * values and puts type1 with its count into _types, and equals and hashCode use only that map, so
 * instances that differ only in n, wP, numBanks or gateCount compare equal. getMacroDynamicPower
 * builds a table keyed by port capability on first use and caches it in _dpRef.
 * allRefsToCleanupBeforeReporting lists that reference together with the superclass's references.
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

public class MM_2R4Ws_S81 extends MM_2R4Ws_ABSTRACT implements MacroLike {

  /**
   * Sub-macro from whose own per-port power figures and latency every result here is derived.
   */
  private final MacroLike type1;

  /**
   * Number of type1 instances in this macro; it is stored in _types, so it takes part in equality.
   */
  private final int type1_n;

  public static final Roles type1_roles = new Roles("BASE");

  private final BankCount n;

  private final Words wP;

  private final NumBanks numBanks;

  /**
   * Boxed, so it may be null; this class only returns and prints it.
   */
  private final Double gateCount;

  /**
   * Insertion-ordered map with the single key "type1", pairing the sub-macro with its count; it is
   * the whole identity used by equals and hashCode.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  /**
   * Empty until the first hashCode call fills it.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

  /**
   * Empty until the first getMacroDynamicPower call fills it.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  public String getAlgo() {
    return "2R4Ws_S81";
  }

  public String getActualAlgo() {
    return "2R4Ws_S81";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Copies the superclass list before appending, so that list itself is not altered.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    // Computes the hash of _types on the first call and reuses it afterwards; two threads making
    // the first call at once may each compute it and store their own result.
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
    // Requires the exact same class, so a subclass instance or another algo class holding an equal
    // map is never equal.
    if (getClass() != obj.getClass()) return false;
    MM_2R4Ws_S81 other = (MM_2R4Ws_S81) obj;
    return _types.equals(other._types);
  }

  public MM_2R4Ws_S81(
    AlgoRunner _ar,
    AlgoContext _ax,
    Frequency f,
    Words w,
    Bits b,
    BankCount n,
    Words wP,
    NumBanks numBanks,
    Double gateCount,
    MacroLike type1,
    int type1_n
  ) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.n = n;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;

    _types = Utils.newLinkedHashMap();
    // This single entry is what types() exposes and what equals compares.
    _types.put("type1", new Utils.Pair<>(type1, type1_n));
  }

  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  public MacroDynamicPower getMacroDynamicPower() {
    // Same lazy caching as hashCode: concurrent first calls may each build a table, and the last
    // one stored wins.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();

      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // Pure reads take type1's own 1R and 2R figures unchanged, and their write side is null.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
      mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);

      // One or two writes map directly onto type1's 1W and 2W figures, and their read side is
      // null.
      mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
      mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
      // Three writes are composed from two type1 figures: the 3W write is type1's 2W plus type1's
      // 1W, summed against the same cell-count breakup.
      mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "1W", _c), _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("4W"), null);
      // Four writes are two copies of type1's 2W figure added together.
      mdyn = mdyn.addForWrite(PortCapability.portCap("4W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "2W", _c), _c));

      // Mixed capabilities pair a read half and a write half chosen independently: the read half
      // is type1's 1R or 2R, and the write half is 1W, 2W, or one of the composed 3W and 4W sums.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "2W", _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2W", _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "1W", _c), _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("2R3W"), AlgoUtils.dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "1W", _c), _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("1R4W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R4W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "2W", _c), _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("2R4W"), AlgoUtils.dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R4W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "2W", _c), _c));

      // Totals not set explicitly are read plus write
      for (PortCapability pc: mdyn.portCapSet()) {
        // Each capability that still lacks a total gets one. The total is read plus write when
        // both are set, otherwise whichever one is set, and null when both are null. For example,
        // "2W" has a null read, so its total is type1's 2W write, while "2R1W" totals type1's 2R
        // plus type1's 1W.
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
        }
      }

      // The table is stored only after every total is filled, so later calls get the complete
      // table.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  public Latency getNonFloppedLatency() {
    // No stage is added on top of the sub-macro's latency.
    return type1.getLatency();
  }

  public String toString() {
    return "MM_2R4Ws_S81(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", wP=" + this.wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
  }

  public NumBanks getNumBanks() {
    return this.numBanks;
  }

  public Double getGateCount() {
    return this.gateCount;
  }
}
