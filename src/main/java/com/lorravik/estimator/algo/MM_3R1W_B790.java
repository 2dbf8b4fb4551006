/*
 * Models a 3R1W macro on one inner macro, type1, and reuses type1's own per-capability costs
 * directly. The 1R, 2R and 3R reads each ask type1 for the matching capability, and every
 * capability with a write adds type1's 1W cost once. getMacroDynamicPower builds the table on its
 * first call and caches it in _dpRef, which allRefsToCleanupBeforeReporting exposes. Equality and
 * hashing depend only on the type1 entry in _types, and latency is type1's own.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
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
public class MM_3R1W_B790 extends MM_3R1W_ABSTRACT implements MacroLike {
  private final MacroLike type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");
  private final Bits bP;
  private final Words wP;
  private final NumBanks numBanks;
  private final Double gateCount;
  /**
   * Holds one entry, "type1" mapped to (type1, type1_n); equals, hashCode and types() all work
   * from it.
   */
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;
  /**
   * Cached hash of _types, computed on the first hashCode call.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public String getAlgo() {
    return "3R1W_B790";
  }

  @Override
  public String getActualAlgo() {
    return "3R1W_B790";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret =
        newArrList(super.allRefsToCleanupBeforeReporting());
    // Adds the cached power table to the parent's refs so it is part of the cleanup list.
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
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MM_3R1W_B790 other = (MM_3R1W_B790) obj;
    // Frequency, size, bank and gate values are ignored here; only the wrapped type1 and its count
    // decide equality.
    return _types.equals(other._types);
  }

  @SuppressWarnings("unchecked")
  public MM_3R1W_B790(AlgoRunner _ar, AlgoContext _ax,
      Frequency f, Words w, Bits b,
      Bits bP, Words wP, NumBanks numBanks, Double gateCount,
      MacroLike type1, int type1_n) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.bP = bP;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;

    _types = newLinkedHashMap();
    _types.put("type1", new Pair<>(type1, type1_n));

  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      // The same cell-count breakup feeds every dpb call and every read-plus-write addition.
      CellCountBreakup _c = getCellCountBreakup();

      mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

      mdyn = mdyn.addForRead(portCap("1R"), dpb(type1, "1R", _c));
      // Read-only capabilities get a null write part, so their total becomes the read part alone.
      mdyn = mdyn.addForWrite(portCap("1R"), null);

      // The 2R cost is what dpb returns for type1's own 2R entry, not a multiple of its 1R cost.
      mdyn = mdyn.addForRead(portCap("2R"), dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(portCap("2R"), null);

      mdyn = mdyn.addForRead(portCap("3R"), dpb(type1, "3R", _c));
      mdyn = mdyn.addForWrite(portCap("3R"), null);

      mdyn = mdyn.addForRead(portCap("1W"), null);
      mdyn = mdyn.addForWrite(portCap("1W"), dpb(type1, "1W", _c));

      mdyn = mdyn.addForRead(portCap("1R1W"), dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(portCap("1R1W"), dpb(type1, "1W", _c));

      mdyn = mdyn.addForRead(portCap("2R1W"), dpb(type1, "2R", _c));
      // Mixed capabilities pair the matching read count with a single 1W write.
      mdyn = mdyn.addForWrite(portCap("2R1W"), dpb(type1, "1W", _c));

      mdyn = mdyn.addForRead(portCap("3R1W"), dpb(type1, "3R", _c));
      mdyn = mdyn.addForWrite(portCap("3R1W"), dpb(type1, "1W", _c));

      // Totals not set explicitly are the sum of the read and write parts
      for (PortCapability pc : mdyn.portCapSet()) {
        // Fills each missing total from its parts. Example: 2R1W has a 2R read and a 1W write,
        // giving r.add(w, _c). 1W has only a write, so its total is the write part itself.
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);

          mdyn = mdyn.addForTotal(pc,
              (r == null ? w : (w == null ? r : r.add(w, _c))));
        }
      }

      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    return type1.getLatency();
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
