/*
 * Models a 1R4W1p macro built from a single array of component macros, type1, used type1_n times.
 * The constructor supplies bank count and gate count already computed, and they are returned as
 * given. Dynamic power is derived lazily from the components' read and write breakups and kept in
 * _dpRef. Latency is the worst of the components' latencies. Identity rests on the types map
 * alone, so two instances with equal component arrays and counts are equal whatever their other
 * constructor arguments.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.Pair;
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
public class MM_1R4W1p_P51 extends MM_1R4W1p_ABSTRACT implements MacroLike {
  private final MacroArray<MacroLike> type1;
  private final int type1_n;

  @Override
  public String getAlgo() {
    return "1R4W1p_P51";
  }

  @Override
  public String getActualAlgo() {
    return "1R4W1p_P51";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    // Only the dynamic-power cache is added here; _hashCodeRef is not in the list.
    ret.add(_dpRef);
    return ret;
  }

  public static final Roles type1_roles = new Roles("BASE");

  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Words wP;
  private final NumBanks numBanks;
  private final Double gateCount;
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  // The hash is derived from _types only and cached after the first call.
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
    MM_1R4W1p_P51 other = (MM_1R4W1p_P51) obj;
    // Frequency, words, bits, bank count and gate count are ignored, so instances that differ only
    // in those compare equal, which matches hashCode.
    return _types.equals(other._types);
  }

  public MM_1R4W1p_P51(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
      BankCount n, WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount,
      MacroArray<MacroLike> type1, int type1_n) {
    super(ar, ax, frequency, words, bits);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    // The map holds exactly one entry, keyed "type1", which pairs the component array with its
    // count; it feeds types(), equals and hashCode.
    this._types = newLinkedHashMap();
    this._types.put("type1", new Pair<>(type1, type1_n));
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // Built on the first call and kept in _dpRef; later calls return the same object until that
    // reference is cleared.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {

      mdyn = new MacroDynamicPower();
      CellCountBreakup cellCountBreakup = getCellCountBreakup();

      // NOOP is recorded from the cell-count breakup alone, with no component read or write term.
      mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(cellCountBreakup));

      // These are the costs of one component read and one component write; every multi-port total
      // below is composed from these two.
      DynamicPowerBreakup readBreakup = AlgoUtils.dpb(type1, "1R", cellCountBreakup);
      DynamicPowerBreakup writeBreakup = AlgoUtils.dpb(type1, "1W", cellCountBreakup);

      mdyn = mdyn.addForTotal(portCap("1R"), readBreakup);
      mdyn = mdyn.addForTotal(portCap("1W"), writeBreakup);
      mdyn = mdyn.addForTotal(portCap("1R1W"), add(readBreakup, writeBreakup, cellCountBreakup));

      // Each k-write capability costs k times one write, and each 1R kW form adds one read; for
      // example, 1R3W is read plus three writes.
      mdyn = mdyn.addForTotal(portCap("2W"), mult(2, writeBreakup, cellCountBreakup));
      mdyn = mdyn.addForTotal(portCap("1R2W"),
          add(readBreakup, mult(2, writeBreakup, cellCountBreakup), cellCountBreakup));

      mdyn = mdyn.addForTotal(portCap("3W"), mult(3, writeBreakup, cellCountBreakup));
      mdyn = mdyn.addForTotal(portCap("1R3W"),
          add(readBreakup, mult(3, writeBreakup, cellCountBreakup), cellCountBreakup));

      mdyn = mdyn.addForTotal(portCap("4W"), mult(4, writeBreakup, cellCountBreakup));
      mdyn = mdyn.addForTotal(portCap("1R4W"),
          add(readBreakup, mult(4, writeBreakup, cellCountBreakup), cellCountBreakup));

      // Fill in missing totals from the read and write parts.
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup read = mdyn.getForRead(pc);
          DynamicPowerBreakup write = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc,
              read == null ? write : write == null ? read : read.add(write, cellCountBreakup));
        }
      }

      // The result is cached only after every total is in place, so a cached value is always
      // complete.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // The slowest component latency in type1 sets the macro's latency.
    return AlgoUtils.max(type1.getLatency());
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
