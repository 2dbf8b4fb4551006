/*
 * Computes one 2R1W6M2D implementation from two groups of sub-macros, type1 and type2, each with a
 * count. The constructor stores its arguments and records both groups in _types, which alone
 * drives types(), equals and hashCode. getMacroDynamicPower builds a per-port-capability dynamic
 * power table from three breakups derived from the sub-macros on its first call, caches it in
 * _dpRef, and returns the cached table afterwards; allRefsToCleanupBeforeReporting exposes that
 * cache. Latency comes from type1 alone, while bank count and gate count are the values passed in.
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
public class MM_2R1W6M2D_M63 extends MM_2R1W6M2D_ABSTRACT implements MacroLike {

  /**
   * Paired with type1_n under key "type1". Its read breakup becomes RB, its write breakup is half
   * of WB, and its latencies alone set getNonFloppedLatency.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;

  public static final Roles type1_roles = new Roles("BASE");

  /**
   * Paired with type2_n under key "type2". Its write breakup becomes DQ and its read breakup is
   * the other half of WB.
   */
  private final MacroArray<MacroLike> type2;
  private final int type2_n;

  public static final Roles type2_roles = new Roles("UNDEFINED");

  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Bits bPP;
  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * Insertion-ordered map holding type1 then type2, each as a Pair of array and count. It is the
   * only state that equals and hashCode read, so two instances with matching groups compare equal
   * even when their frequency, words, bits, bank or gate values differ.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  /**
   * Holds the hash once it is computed; null means it has not been computed yet.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

  /**
   * Both name methods return the same fixed string, because this class is the implementation
   * itself rather than a wrapper.
   */
  @Override
  public String getAlgo() {
    return "2R1W6M2D_M63";
  }

  @Override
  public String getActualAlgo() {
    return "2R1W6M2D_M63";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Appends _dpRef after the parent's entries, so the cached power table is among the references
    // gathered before reporting.
    final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    // The hash is computed from _types on the first call and stored, and later calls reuse it.
    // That holds only while _types is unchanged, yet types() hands out the live map.
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }

    return hashCode;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // An exact class match is required, so a wrapper holding an equal M63 is not equal to it.
    if (getClass() != obj.getClass()) return false;
    final MM_2R1W6M2D_M63 other = (MM_2R1W6M2D_M63) obj;

    return _types.equals(other._types);
  }

  public MM_2R1W6M2D_M63(
      final AlgoRunner _ar,
      final AlgoContext _ax,
      final Frequency f,
      final Words w,
      final Bits b,
      final BankCount n,
      final WordsArray ws,
      final Bits bP,
      final Bits bPP,
      final NumBanks numBanks,
      final Double gateCount,
      final MacroArray<MacroLike> type1,
      final int type1_n,
      final MacroArray<MacroLike> type2,
      final int type2_n) {
    // Arguments are stored without checks. The parent receives f, w and b, plus the fixed PORTCAP
    // through the abstract base.
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.bPP = bPP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;

    this._types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<>(type1, type1_n));
    _types.put("type2", new Utils.Pair<>(type2, type2_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    // Returns the field itself, not a copy. A caller's changes would also alter equality and any
    // hash not yet cached.
    return _types;
  }

  /**
   * Cache for getMacroDynamicPower; null until the first call.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    // Only a call that finds the cache empty builds the table. The table is stored at the end,
    // after the fill-in loop, so the cached value already includes the derived totals.
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      // _c, the cell-count breakup, seeds the NOOP entry and is passed to every combining step.
      final CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // Three building blocks are formed here. RB is the type1 read breakup, DQ is the type2 write
      // breakup, and WB combines the type1 write breakup with the type2 read breakup.
      final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
      final DynamicPowerBreakup DQ = AlgoUtils.dpb(type2, "1W", _c);
      final DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1R", _c), _c);

      // Each later entry keeps the result of addForTotal in mdyn. Names map to the blocks by
      // count: the digit before M multiplies WB, the digit before D multiplies DQ, and a leading
      // 1R adds RB. For example, 4M is mult(4, WB) and 2M1D is add(DQ, mult(2, WB)).
      mdyn = mdyn.addForTotal(PortCapability.portCap("1M"), WB);

      mdyn = mdyn.addForTotal(PortCapability.portCap("2M"), AlgoUtils.mult(2, WB, _c));

      mdyn = mdyn.addForTotal(PortCapability.portCap("3M"), AlgoUtils.mult(3, WB, _c));

      mdyn = mdyn.addForTotal(PortCapability.portCap("4M"), AlgoUtils.mult(4, WB, _c));

      mdyn = mdyn.addForTotal(PortCapability.portCap("5M"), AlgoUtils.mult(5, WB, _c));

      mdyn = mdyn.addForTotal(PortCapability.portCap("6M"), AlgoUtils.mult(6, WB, _c));

      mdyn = mdyn.addForTotal(PortCapability.portCap("1D"), DQ);

      mdyn = mdyn.addForTotal(PortCapability.portCap("1M1D"), AlgoUtils.add(DQ, WB, _c));

      mdyn = mdyn.addForTotal(PortCapability.portCap("2M1D"), AlgoUtils.add(DQ, AlgoUtils.mult(2, WB, _c), _c));

      mdyn = mdyn.addForTotal(PortCapability.portCap("3M1D"), AlgoUtils.add(DQ, AlgoUtils.mult(3, WB, _c), _c));

      mdyn = mdyn.addForTotal(PortCapability.portCap("4M1D"), AlgoUtils.add(DQ, AlgoUtils.mult(4, WB, _c), _c));

      mdyn = mdyn.addForTotal(PortCapability.portCap("5M1D"), AlgoUtils.add(DQ, AlgoUtils.mult(5, WB, _c), _c));

      mdyn = mdyn.addForTotal(PortCapability.portCap("6M1D"), AlgoUtils.add(DQ, AlgoUtils.mult(6, WB, _c), _c));

      // DQ is doubled for two D ports. Every xM2D entry below pairs mult(2, DQ) with x times WB,
      // so 3M2D is add(mult(2, DQ), mult(3, WB)).
      mdyn = mdyn.addForTotal(PortCapability.portCap("2D"), AlgoUtils.mult(2, DQ, _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1M2D"), AlgoUtils.add(AlgoUtils.mult(2, DQ, _c), WB, _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("2M2D"),
              AlgoUtils.add(AlgoUtils.mult(2, DQ, _c), AlgoUtils.mult(2, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("3M2D"),
              AlgoUtils.add(AlgoUtils.mult(2, DQ, _c), AlgoUtils.mult(3, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("4M2D"),
              AlgoUtils.add(AlgoUtils.mult(2, DQ, _c), AlgoUtils.mult(4, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("5M2D"),
              AlgoUtils.add(AlgoUtils.mult(2, DQ, _c), AlgoUtils.mult(5, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("6M2D"),
              AlgoUtils.add(AlgoUtils.mult(2, DQ, _c), AlgoUtils.mult(6, WB, _c), _c));

      // From here on each entry adds one RB to the same combinations; for example, 1R4M1D is
      // add(add(RB, DQ), mult(4, WB)).
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);

      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1M"), AlgoUtils.add(RB, WB, _c));

      mdyn =
          mdyn.addForTotal(PortCapability.portCap("1R2M"), AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(PortCapability.portCap("1R3M"), AlgoUtils.add(RB, AlgoUtils.mult(3, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(PortCapability.portCap("1R4M"), AlgoUtils.add(RB, AlgoUtils.mult(4, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(PortCapability.portCap("1R5M"), AlgoUtils.add(RB, AlgoUtils.mult(5, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(PortCapability.portCap("1R6M"), AlgoUtils.add(RB, AlgoUtils.mult(6, WB, _c), _c));

      // 2R appears only on its own, as mult(2, RB).
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.mult(2, RB, _c));

      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1D"), AlgoUtils.add(RB, DQ, _c));

      mdyn =
          mdyn.addForTotal(PortCapability.portCap("1R1M1D"), AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), WB, _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R2M1D"),
              AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), AlgoUtils.mult(2, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R3M1D"),
              AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), AlgoUtils.mult(3, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R4M1D"),
              AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), AlgoUtils.mult(4, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R5M1D"),
              AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), AlgoUtils.mult(5, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R6M1D"),
              AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), AlgoUtils.mult(6, WB, _c), _c));

      // The 1R with 2D group places mult(2, DQ) in an inner add with RB, then adds the WB
      // multiple; 1R3M2D is add(add(RB, mult(2, DQ)), mult(3, WB)).
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2D"), AlgoUtils.add(RB, AlgoUtils.mult(2, DQ, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R1M2D"),
              AlgoUtils.add(AlgoUtils.add(RB, AlgoUtils.mult(2, DQ, _c), _c), WB, _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R2M2D"),
              AlgoUtils.add(
                  AlgoUtils.add(RB, AlgoUtils.mult(2, DQ, _c), _c), AlgoUtils.mult(2, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R3M2D"),
              AlgoUtils.add(
                  AlgoUtils.add(RB, AlgoUtils.mult(2, DQ, _c), _c), AlgoUtils.mult(3, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R4M2D"),
              AlgoUtils.add(
                  AlgoUtils.add(RB, AlgoUtils.mult(2, DQ, _c), _c), AlgoUtils.mult(4, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R5M2D"),
              AlgoUtils.add(
                  AlgoUtils.add(RB, AlgoUtils.mult(2, DQ, _c), _c), AlgoUtils.mult(5, WB, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R6M2D"),
              AlgoUtils.add(
                  AlgoUtils.add(RB, AlgoUtils.mult(2, DQ, _c), _c), AlgoUtils.mult(6, WB, _c), _c));

      // Fill-in pass for any capability left without a total. It uses the read breakup alone when
      // there is no write, the write alone when there is no read, and otherwise their sum via add
      // with _c. When both are null, null is passed.
      for (final PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          final DynamicPowerBreakup r = mdyn.getForRead(pc);
          final DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn =
              mdyn.addForTotal(
                  pc,
                  r == null ? w : w == null ? r : r.add(w, _c));
        }
      }

      _dpRef.set(mdyn);
    }

    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // Only type1's latencies are consulted; AlgoUtils.max reduces them to a single Latency.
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
