/*
 * Models one macro built from a single array of sub-macros, type1, used type1_n times, and reports
 * its algorithm name, latency, bank count, gate count and a dynamic-power table.
 * getMacroDynamicPower takes one read cost and one write cost from type1 and combines them into
 * totals for up to one read with up to four writes. It then fills any other missing totals from
 * their read and write entries and caches the table in _dpRef, which
 * allRefsToCleanupBeforeReporting hands out. Equality and the cached hash code look only at the
 * _types map, so n, ws, bP, wP, numBanks and gateCount play no part in either.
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

public class MM_8R20W1p_P507 extends MM_8R20W1p_ABSTRACT implements MacroLike {

  private final MacroArray<MacroLike> type1;
  private final int               type1_n;
  public static final Roles                type1_roles = new Roles("BASE");
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Words wP;
  private final NumBanks numBanks;
  private final Double gateCount;
  /**
   * Holds one entry, "type1" mapped to the pair (type1, type1_n). It is filled in the constructor,
   * returned by types() and is the sole input to equals and hashCode.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>>
                                  _types;
  /**
   * Empty until the first hashCode call; after that the stored value is returned without hashing
   * _types again.
   */
  private final AtomicReference<Integer> _hashCodeRef =
                                  new AtomicReference<>();
  /**
   * Null until getMacroDynamicPower first runs; a null here at any later time makes the next call
   * rebuild the whole table.
   */
  private final AtomicReference<MacroDynamicPower>
                                  _dpRef = new AtomicReference<>();

  @Override
  public String getAlgo() {
    return "8R20W1p_P507";
  }

  @Override
  public String getActualAlgo() {
    return "8R20W1p_P507";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Adds _dpRef to the superclass's references, so the cached power table is among the
    // references handed out for cleanup.
    List<AtomicReference<?>> ret =
                                Utils.newArrList(super.allRefsToCleanupBeforeReporting());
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
    // Comparing exact classes means an instance of any subclass never equals an instance of this
    // class, even with the same _types.
    if (getClass() != obj.getClass()) {
      return false;
    }
    MM_8R20W1p_P507 other = (MM_8R20W1p_P507) obj;
    return _types.equals(other._types);
  }

  public MM_8R20W1p_P507(AlgoRunner ar, AlgoContext ax,
                         Frequency frequency, Words words,
                         Bits bits, BankCount n, WordsArray ws,
                         Bits bP, Words wP, NumBanks numBanks,
                         Double gateCount, MacroArray<MacroLike> type1,
                         int type1_n) {
    super(ar, ax, frequency, words, bits);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<>(type1, type1_n));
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
      // The NOOP entry is built from the cell-count breakup alone, with no read or write cost from
      // type1.
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      // RB and WB are the cost of one read and one write on type1, looked up by the "1R" and "1W"
      // keys; every total below is built from them.
      final DynamicPowerBreakup RB =
          AlgoUtils.dpb(type1, "1R", _c);
      final DynamicPowerBreakup WB =
          AlgoUtils.dpb(type1, "1W", _c);
      // Each total is RB times the read count plus WB times the write count; for example "1R3W" is
      // RB + 3 × WB and "4W" is 4 × WB. No total is set here for "1R" or "1W" alone.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
                             AlgoUtils.add(RB, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),
                             AlgoUtils.mult(2, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"),
                             AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("3W"),
                             AlgoUtils.mult(3, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"),
                             AlgoUtils.add(RB, AlgoUtils.mult(3, WB, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("4W"),
                             AlgoUtils.mult(4, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"),
                             AlgoUtils.add(RB, AlgoUtils.mult(4, WB, _c), _c));
      // Any capability in the table still without a total takes its read entry, its write entry,
      // or the sum of both when both exist. If both are null, the total stays null.
      for (final PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) != null) {
          continue;
        }
        // plug holes
        final DynamicPowerBreakup r = mdyn.getForRead(pc);
        final DynamicPowerBreakup w = mdyn.getForWrite(pc);
        mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r
            : r.add(w, _c));
      }
      // Stored only after the table is complete, so a concurrent caller either sees null and
      // builds its own table or sees the finished one.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // The macro's latency is the value AlgoUtils.max yields from the latencies of type1.
    return AlgoUtils.max(type1.getLatency());
  }

  @Override
  public String toString() {
    // The two AtomicReference fields print their current values, so caches not yet filled show as
    // null.
    return "MM_8R20W1p_P507(type1=" + type1 + ", type1_n=" + type1_n + ", n="
        + n + ", ws=" + ws + ", bP=" + bP + ", wP=" + wP + ", numBanks="
        + getNumBanks() + ", gateCount=" + getGateCount() + ", _types="
        + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef
        + ")";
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
