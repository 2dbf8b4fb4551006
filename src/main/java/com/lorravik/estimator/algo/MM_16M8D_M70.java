/*
 * Concrete 16M8D macro built from a single sub-macro, type1, counted type1_n times. The
 * constructor records that pair in _types, and equals and hashCode use only that map; the other
 * fields appear only in toString and the getters. Dynamic power is built on the first request and
 * cached in _dpRef, and latency is taken from type1.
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

public class MM_16M8D_M70 extends MM_16M8D_ABSTRACT implements MacroLike {

private final MacroLike type1;
private final int type1_n;
public final static Roles type1_roles = new Roles("UNDEFINED");

private final BankCount n;
private final Words wP;
private final Bits bP;
private final Bits bPP;

private final NumBanks numBanks;
private final Double gateCount;

/**
 * Holds one entry, "type1", which maps to the sub-macro and its count; this entry alone decides
 * equals and hashCode.
 */
private final LinkedHashMap<String , Utils.Pair<Object , Integer>> _types;
/**
 * Filled on the first hashCode call; null means the hash has not been computed yet.
 */
private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
// lazily computed dynamic power
private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

@Override
public String getAlgo() {
 return "16M8D_M70";
}
@Override
public String getActualAlgo() {
 return "16M8D_M70";
}
@Override
public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
 // Adds _dpRef to the parent's list; if it is cleared, the next getMacroDynamicPower call rebuilds
 // the power.
 final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
  ret.add(_dpRef);
 return ret;
}
@Override
public int hashCode() {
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
  final MM_16M8D_M70 other = (MM_16M8D_M70) obj;
  // Only _types is compared, so two M70 macros with the same type1 and type1_n are equal even if
  // n, wP, bP, bPP, numBanks or gateCount differ.
  return this._types.equals(other._types);
}
public MM_16M8D_M70(  final AlgoRunner _ar  ,  final AlgoContext _ax  ,  final Frequency f  ,  final Words w  ,  final Bits b  ,  final BankCount n  ,  final Words wP  ,  final Bits bP  ,  final Bits bPP  ,  final NumBanks numBanks  ,  final Double gateCount  ,  final MacroLike type1  ,  final int type1_n  ) {
  super(_ar, _ax, f, w, b);
  this.type1 = type1;
  this.type1_n = type1_n;
    this.n = n;
    this.wP = wP;
    this.bP = bP;
    this.bPP = bPP;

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
  // There is no lock, so concurrent first calls may each build a result and each store its own
  // into _dpRef.
  if (mdyn == null) {
   mdyn = new MacroDynamicPower();
   final CellCountBreakup _c = getCellCountBreakup();


    // The NOOP total comes straight from this macro's cell count breakup.
    mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
    // Fills in the total for each port capability that has no total yet. A lone read or write
    // becomes the total; if both exist, read r and write w give r.add(w, _c).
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
  // Derived only from type1's latency through AlgoUtils.max; the count type1_n plays no part.
  return AlgoUtils.max(this.type1.getLatency());
}
@Override
public String toString() {
  return "MM_16M8D_M70(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", wP=" + this.wP + ", bP=" + this.bP + ", bPP=" + this.bPP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
