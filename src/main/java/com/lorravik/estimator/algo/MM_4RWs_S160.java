/*
 * Models a 4RWs macro built from type1_n instances of one base macro, type1, with bank count and
 * gate count supplied by the caller. Its dynamic power table is derived lazily from type1's
 * per-capability breakups: single-kind capabilities copy the matching breakup, 3W and 4W sum
 * smaller write breakups, and mixed read/write capabilities pair a read breakup with a write
 * breakup. The table and the hash code are cached in AtomicReferences, and only the power cache is
 * listed for cleanup before reporting. Equality and hashing depend only on the type map, which
 * holds the single type1 entry.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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
public class MM_4RWs_S160 extends MM_4RWs_ABSTRACT implements MacroLike {
  /**
   * Base macro whose power breakups and latency feed the derived values below; type1_n is how many
   * copies are used, and type1_roles labels it BASE.
   */
  private final MacroLike type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");

  private final BankCount n;
  private final Words wP;
  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * Single-entry map from "type1" to (type1, type1_n). It is the only state that equals and
   * hashCode look at, so two instances with the same base and count are equal even if their bank
   * count or gate count differ.
   */
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  /**
   * Lazily built power table; it stays null until getMacroDynamicPower first runs.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public String getAlgo() {
    return "4RWs_S160";
  }

  @Override
  public String getActualAlgo() {
    return "4RWs_S160";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.<AtomicReference<?>>newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  // Hash of _types, computed once and cached.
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
  public boolean equals(final Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MM_4RWs_S160 other = (MM_4RWs_S160) obj;
    return _types.equals(other._types);
  }

  public MM_4RWs_S160(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, Words wP, NumBanks numBanks, Double gateCount,
      MacroLike type1, int type1_n) {
    super(ar, ax, frequency, words, bits);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.n = n;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;

    _types = Utils.<String, Pair<Object, Integer>>newLinkedHashMap();
    _types.put("type1", new Pair<>(type1, type1_n));
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // The table is built on the first call and reused afterwards; if two calls race on the first
    // build, each builds a table and the last one set is kept.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup cellCount = getCellCountBreakup();

      // NOOP gets only a total, taken from the cell count alone, so the fill-in loop below skips
      // it.
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(cellCount));

      // Read-only capabilities copy type1's breakup of the same name and leave the write side
      // null.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", cellCount));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
      mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", cellCount));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
      mdyn = mdyn.addForRead(PortCapability.portCap("3R"), AlgoUtils.dpb(type1, "3R", cellCount));
      mdyn = mdyn.addForWrite(PortCapability.portCap("3R"), null);
      mdyn = mdyn.addForRead(PortCapability.portCap("4R"), AlgoUtils.dpb(type1, "4R", cellCount));
      mdyn = mdyn.addForWrite(PortCapability.portCap("4R"), null);
      // Write-only capabilities mirror this: the read side is null and the write side comes from
      // type1.
      mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", cellCount));
      mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", cellCount));
      mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
      // 3W write power is composed as the 1W breakup plus the 2W breakup; 4W below is the 2W
      // breakup added to itself.
      mdyn = mdyn.addForWrite(PortCapability.portCap("3W"),
              AlgoUtils.add(AlgoUtils.dpb(type1, "1W", cellCount), AlgoUtils.dpb(type1, "2W", cellCount), cellCount));
      mdyn = mdyn.addForRead(PortCapability.portCap("4W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("4W"),
              AlgoUtils.add(AlgoUtils.dpb(type1, "2W", cellCount), AlgoUtils.dpb(type1, "2W", cellCount), cellCount));

      // Mix of R&W:
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", cellCount));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", cellCount));

      // Mixed capabilities, like 1R1W above, take their read side from type1's read-only breakup
      // with the same read count and their write side from the matching write count; 1R3W reuses
      // the 1W plus 2W sum used for 3W.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", cellCount));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "2W", cellCount));

      mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R", cellCount));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", cellCount));

      mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "1R", cellCount));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"),
              AlgoUtils.add(AlgoUtils.dpb(type1, "1W", cellCount), AlgoUtils.dpb(type1, "2W", cellCount), cellCount));

      mdyn = mdyn.addForRead(PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1, "3R", cellCount));
      mdyn = mdyn.addForWrite(PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1, "1W", cellCount));

      mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2R", cellCount));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2W", cellCount));

      // Fills in totals for entries that lack one. A read-only or write-only entry uses its one
      // side, and an entry with both sides sums them. For example, the 2R total is the 2R read
      // breakup, while the 2R2W total is the 2R read breakup added to the 2W write breakup.
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, cellCount)));
        }
      }
      // Stored only after every total is filled, so later calls never see a partial table.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public NumBanks getNumBanks() {
    return numBanks;
  }

  @Override
  public Double getGateCount() {
    return gateCount;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // Non-flopped latency is taken from type1's latency alone, regardless of type1_n.
    return type1.getLatency();
  }
}
