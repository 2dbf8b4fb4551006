/*
 * Concrete 16R16W1p macro made of type1, an array of sub-macros counted type1_n times. The
 * constructor stores that pair in _types, the sole basis of equals and hashCode. On first request,
 * getMacroDynamicPower derives single-read and single-write power from type1, combines them into
 * totals for several read/write port mixes, fills any missing totals and caches the result in
 * _dpRef; latency also comes from type1.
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

public class MM_16R16W1p_P510 extends MM_16R16W1p_ABSTRACT implements MacroLike {

/**
 * Source of both the per-port power and the latency, and the only sub-macro recorded in _types.
 */
private final MacroArray<MacroLike> type1;
private final int type1_n;
public final static Roles type1_roles = new Roles("BASE");

private final BankCount n;
private final WordsArray ws;
private final Bits bP;
private final Words wP;

private final NumBanks numBanks;
private final Double gateCount;

/**
 * Holds one entry, "type1", which pairs the array with type1_n. n, ws, bP, wP, numBanks and
 * gateCount are not part of it, so they never affect equality.
 */
private final LinkedHashMap<String , Utils.Pair<Object , Integer>> _types;
private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
// lazily computed dynamic power
private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

@Override
public String getAlgo() {
 return "16R16W1p_P510";
}
@Override
public String getActualAlgo() {
 return "16R16W1p_P510";
}
@Override
public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
 final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
  // Exposes the cached power for cleanup; if _dpRef is null, the next getMacroDynamicPower call
  // rebuilds it.
  ret.add(_dpRef);
 return ret;
}
@Override
public int hashCode() {
  // Computed from _types once and then reused; concurrent first calls may each compute and store
  // it.
  Integer hashCode = this._hashCodeRef.get();
  if (hashCode == null) {
    hashCode = this._types.hashCode();
    this._hashCodeRef.set(hashCode);
  }
  return hashCode;
}
@Override
public boolean equals(final Object obj) {
  if (this == obj) {
   return true;
  }
  if (obj == null) {
   return false;
  }
  if (getClass() != obj.getClass()) {
   return false;
  }
  final MM_16R16W1p_P510 other = (MM_16R16W1p_P510) obj;
  return this._types.equals(other._types);
}
public MM_16R16W1p_P510(  final AlgoRunner _ar  ,  final AlgoContext _ax  ,  final Frequency f  ,  final Words w  ,  final Bits b  ,  final BankCount n  ,  final WordsArray ws  ,  final Bits bP  ,  final Words wP  ,  final NumBanks numBanks  ,  final Double gateCount  ,  final MacroArray<MacroLike> type1  ,  final int type1_n  ) {
  super(_ar, _ax, f, w, b);
  this.type1 = type1;
  this.type1_n = type1_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wP = wP;

    this.numBanks = numBanks;
    this.gateCount = gateCount;

  this._types = Utils.newLinkedHashMap();
  this._types.put("type1", new Utils.Pair<Object , Integer>(type1, type1_n));
}
@Override
public LinkedHashMap<String , Utils.Pair<Object , Integer>> types() {
  return this._types;
}
@Override
public com.lorravik.estimator.common.MacroDynamicPower getMacroDynamicPower() {
  MacroDynamicPower mdyn = _dpRef.get();
  // Built whenever the cache is empty; with no lock, racing first calls may each build and store a
  // result.
  if (mdyn == null) {
   mdyn = new MacroDynamicPower();
   final CellCountBreakup _c = getCellCountBreakup();


    mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      // RB and WB are the power of one read and one write on type1, obtained through AlgoUtils.dpb
      // with the "1R" and "1W" keys.
      final DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);  
      final DynamicPowerBreakup WB = AlgoUtils.dpb(this.type1, "1W", _c);  
      // Each mixed total is RB plus k copies of WB, and each write-only total is k copies of WB.
      // With RB = a and WB = b, 1R1W is a + b, 3W is 3b and 1R4W is a + 4b.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(RB, AlgoUtils.mult(3, WB, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(RB, AlgoUtils.mult(4, WB, _c), _c));
    // Any port capability still lacking a total gets its read power, its write power, or their sum
    // when both are present.
    for (final PortCapability pc : mdyn.portCapSet()) if (mdyn.getForTotal(pc) == null) {
      final DynamicPowerBreakup r = mdyn.getForRead(pc);
      final DynamicPowerBreakup w = mdyn.getForWrite(pc);
      mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
    }
   _dpRef.set(mdyn);
  }
  return mdyn;
}
@Override
public Latency getNonFloppedLatency() {
  // Derived from type1's latency through AlgoUtils.max; type1_n does not change it.
  return AlgoUtils.max(this.type1.getLatency());
}
@Override
public String toString() {
  return "MM_16R16W1p_P510(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
