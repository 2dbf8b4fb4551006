/*
 * Models a memory macro built from type1 instances, counted by type1_n, and derives per-port
 * dynamic power and latency from type1. Every two-read figure is taken as twice type1's
 * single-read figure, and latency is type1's latency added to itself. Equality and hashing rest
 * only on _types, which holds the one sub-macro entry. getMacroDynamicPower fills a table keyed by
 * port capability on first use and caches it in _dpRef, and allRefsToCleanupBeforeReporting lists
 * that reference.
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

public class MM_2R4Ws_S810 extends MM_2R4Ws_ABSTRACT implements MacroLike {

  /**
   * Source of every power figure and of the latency; only its 1R, 1W and 2W entries are consulted.
   */
  private final MacroLike type1;

  /**
   * Instance count stored in _types, so it takes part in equality.
   */
  private final int type1_n;

  public static final Roles type1_roles = new Roles("BASE");

  private final BankCount n;

  private final Words wP;

  private final NumBanks numBanks;

  private final Double gateCount;

  /**
   * Single entry keyed "type1", pairing the sub-macro with its count; n, wP, numBanks and
   * gateCount are left out of equality.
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
    return "2R4Ws_S810";
  }

  public String getActualAlgo() {
    return "2R4Ws_S810";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // The superclass list is copied before _dpRef is appended, so that list itself is not changed.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    // The hash of _types is computed once and reused; concurrent first calls may each compute and
    // store it.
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
    // An exact class match is required, so subclasses or other algo classes with equal maps are
    // never equal.
    if (getClass() != obj.getClass()) return false;
    MM_2R4Ws_S810 other = (MM_2R4Ws_S810) obj;
    return _types.equals(other._types);
  }

  public MM_2R4Ws_S810(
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
    _types.put("type1", new Utils.Pair<>(type1, type1_n));
  }

  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  public MacroDynamicPower getMacroDynamicPower() {
    // Concurrent first calls may each build a table; the last stored table wins.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();

      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // A single read uses type1's 1R figure directly, and its write side is null.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
      // Two reads are type1's 1R figure scaled by 2 rather than type1's 2R entry; for example, a
      // 1R figure of 5 units gives a 2R read of 10.
      mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);

      mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
      // One or two writes use type1's 1W and 2W figures directly, and their read side is null.
      mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
      mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
      // Three writes are type1's 2W plus type1's 1W.
      mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "1W", _c), _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("4W"), null);
      // Four writes are type1's 2W figure taken twice.
      mdyn = mdyn.addForWrite(PortCapability.portCap("4W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "2W", _c), _c));

      // Mixed capabilities pair a read half (1R, or the doubled 1R for two reads) with the
      // matching write figure chosen as for the pure-write capabilities above.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "2W", _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2W", _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "1W", _c), _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("2R3W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "1W", _c), _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("1R4W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R4W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "2W", _c), _c));

      mdyn = mdyn.addForRead(PortCapability.portCap("2R4W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R4W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "2W", _c), _c));

      // Totals not set explicitly are read plus write
      for (PortCapability pc: mdyn.portCapSet()) {
        // Each capability without a total gets read plus write, or the single side that is set, or
        // null if neither is set; for example, "2R2W" totals twice type1's 1R plus type1's 2W.
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
        }
      }

      // The table is cached only after all totals are set.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  public Latency getNonFloppedLatency() {
    // Twice type1's latency; for example, a sub-macro latency of 1 gives 2 here.
    return AlgoUtils.add(type1.getLatency(), type1.getLatency());
  }

  public String toString() {
    return "MM_2R4Ws_S810(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", wP=" + this.wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
  }

  public NumBanks getNumBanks() {
    return this.numBanks;
  }

  public Double getGateCount() {
    return this.gateCount;
  }
}
