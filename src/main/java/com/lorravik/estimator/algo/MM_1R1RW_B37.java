/*
 * Models a memory macro built from two sub-macros, type1 and type2, each paired with a count and
 * kept in _types. Identity comes from _types alone: hashCode and equals ignore the bank, bit,
 * word, bank-count and gate-count fields. getMacroDynamicPower builds per-port power figures from
 * the sub-macros' 1R and 1W power and the macro's cell-count breakup. It computes them once and
 * caches the result in _dpRef. allRefsToCleanupBeforeReporting exposes that cache alongside the
 * superclass references.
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

public class MM_1R1RW_B37 extends MM_1R1RW_ABSTRACT implements MacroLike {

  @Override
  public String getAlgo() {
    return "1R1RW_B37";
  }

  @Override
  public String getActualAlgo() {
    return "1R1RW_B37";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Adds _dpRef, the cache filled by getMacroDynamicPower, to the superclass list, so any code
    // that walks this list also reaches the cached power.
    List<AtomicReference<?>> ret = Utils.newArrList(
      super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    // The hash depends only on _types; it is computed on the first call and then read back from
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
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    final MM_1R1RW_B37 other = (MM_1R1RW_B37) obj;
    // Like hashCode, this compares only the two sub-macros and their counts; n, bP, wP, numBanks
    // and gateCount play no part.
    return _types.equals(other._types);
  }

  public static final Roles type1_roles = new Roles(
      "BASE");

  public static final Roles type2_roles = new Roles(
      "BASE");

  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

  public MM_1R1RW_B37(
    AlgoRunner _ar,
    AlgoContext _ax,
    Frequency f,
    Words w,
    Bits b,
    BankCount n,
    Bits bP,
    Words wP,
    NumBanks numBanks,
    Double gateCount,
    MacroLike type1,
    int type1_n, 
    MacroLike type2,
    int type2_n) {

    super(_ar, _ax, f, w, b);

      this.type1 = type1;
      this.type1_n = type1_n;
      this.type2 = type2;
      this.type2_n = type2_n;
      this.n = n;
      this.bP = bP;
      this.wP = wP;

    this.numBanks = numBanks;
    this.gateCount = gateCount;
    // Insertion order fixes iteration order, so types() always yields type1 before type2.
    this._types = Utils.newLinkedHashMap();

    this._types.put("type1", new Utils.Pair<>(type1, type1_n));
    this._types.put("type2", new Utils.Pair<>(type2, type2_n));
}

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public MacroDynamicPower getMacroDynamicPower() {

    MacroDynamicPower mdyn = _dpRef.get();
    // Built on the first call and stored in _dpRef; two threads racing on the first call may each
    // build one, and the later set replaces the earlier.
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
    
      CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // A single read is charged at the larger of the two sub-macros' 1R power, while a single
      // write below pays 1W on both sub-macros, summed against the cell counts.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c)));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
      
      mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c), _c));
      
      // For a combined read and write, the read is charged to type2 alone and the write again to
      // both sub-macros.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type2, "1R", _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c), _c));
      
      // Two reads pay the 1R power of both sub-macros, added together.
      mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.add(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c), _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
    
    // Fills any missing total from its read and write parts: both are added when present,
    // otherwise the non-null one is used. For example, 1R has a read and a null write, so its
    // total is that read. NOOP already holds a total and is left as is.
    for(PortCapability pc : mdyn.portCapSet()) {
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

  private final MacroLike type1;
  private final int type1_n;

  private final MacroLike type2;
  private final int type2_n;

  private final BankCount n;

  private final Bits bP;

  private final Words wP;

  @Override
  public Latency getNonFloppedLatency() {
         // The macro's latency is that of the slower of the two sub-macros.
         return AlgoUtils.max(type1.getLatency(), type2.getLatency());}

  private final NumBanks numBanks;

  @Override
  public NumBanks getNumBanks() {
    return numBanks;
  }

  private final Double gateCount;

  @Override
  public Double getGateCount() {
    return gateCount;
  }

  @Override
  public String toString() {
    return "MM_1R1RW_B37(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", n=" + n + ", bP=" + bP + ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
  }

}
