/*
 * Models a 4RU memory macro built from two kinds of sub-macro, each held with an instance count,
 * and derives its dynamic power, latency and identity from them. The constructor passes the shared
 * sizing values to MM_4RU_ABSTRACT, which fixes the port capability to "4RU". It also records both
 * sub-macros in an ordered map that types, equals and hashCode all read. getMacroDynamicPower
 * combines the sub-macros' single-read and single-write power into one total per port capability
 * and keeps the table in _dpRef, which allRefsToCleanupBeforeReporting returns alongside the
 * parent's references.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import lombok.Getter;
import lombok.ToString;

@ToString
public class MM_4RU_A95 extends MM_4RU_ABSTRACT implements MacroLike {

  @Override
  public String getAlgo() {
    return "4RU_A95";
  }

  @Override
  public String getActualAlgo() {
    return "4RU_A95";
  }

  /**
   * First sub-macro kind; its latency and its "1R"/"1W" power breakups feed getNonFloppedLatency
   * and getMacroDynamicPower.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");

  /**
   * Second sub-macro kind, used like type1 but with different multipliers in the power sums.
   */
  private final MacroLike type2;
  private final int type2_n;
  public static final Roles type2_roles = new Roles("UNDEFINED");

  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Words wP;

  @Getter private final NumBanks numBanks;

  @Getter private final Double gateCount;

  /**
   * Maps "type1" and "type2" to each sub-macro with its count. equals and hashCode read only this
   * map, so n, ws, bP, wP, numBanks and gateCount do not affect identity.
   */
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;

  /**
   * Empty until the first hashCode call, then holds the value computed from _types.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Builds a new list from the parent's references and appends _dpRef, so the cached power table
    // is included with them.
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    // On the first call the map's hash is computed and stored; later calls return the stored
    // value. Two threads that both see null each compute and store the same number.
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
    // Requires the exact class, so a subclass instance is never equal to an MM_4RU_A95 even with
    // the same sub-macros; the inherited equals is not consulted.
    if (getClass() != obj.getClass()) return false;
    MM_4RU_A95 other = (MM_4RU_A95) obj;
    return _types.equals(other._types);
  }

  public MM_4RU_A95(
      AlgoRunner _ar,
      AlgoContext _ax,
      Frequency f,
      Words w,
      Bits b,
      final BankCount n,
      final WordsArray ws,
      final Bits bP,
      final Words wP,
      NumBanks numBanks,
      Double gateCount,
      MacroArray<MacroLike> type1,
      int type1_n,
      MacroLike type2,
      int type2_n) {
    // The parent receives the common frequency, words and bits and sets the fixed "4RU"
    // capability.
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;

    this.type2 = type2;
    this.type2_n = type2_n;

    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;

    // Insertion order fixes what types() callers iterate: "type1" first, then "type2".
    this._types = newLinkedHashMap();
    _types.put("type1", new Pair<>(type1, type1_n));
    _types.put("type2", new Pair<>(type2, type2_n));
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return _types;
  }

  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // computed once and cached in _dpRef
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      // Every breakup below is built against this one cell-count breakup.
      final CellCountBreakup _c = getCellCountBreakup();

      final PortCapability NOOP_PC = PortCapability.portCap("NOOP");

      // The NOOP total is built from the cell counts alone, with no sub-macro access terms.
      mdyn.addForTotal(NOOP_PC, new DynamicPowerBreakup(_c));

      // These are the single-read and single-write breakups for one instance of each sub-macro
      // kind; the port sums below scale them.
      final DynamicPowerBreakup RB = dpb(type1, "1R", _c);
      final DynamicPowerBreakup WB = dpb(type1, "1W", _c);
      final DynamicPowerBreakup RC = dpb(type2, "1R", _c);
      final DynamicPowerBreakup WC = dpb(type2, "1W", _c);

      // Every read-only capability from 1R to 4R gets the same total, 2·RB + 6·RC, so adding read
      // ports does not raise this figure.
      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R"), add(mult(2, RB, _c), mult(6, RC, _c), _c));
      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("2R"), add(mult(2, RB, _c), mult(6, RC, _c), _c));
      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("3R"), add(mult(2, RB, _c), mult(6, RC, _c), _c));
      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("4R"), add(mult(2, RB, _c), mult(6, RC, _c), _c));
      // Read-update capabilities add write terms to that read base. 1RU is 2·RB + 6·RC + WB + WC,
      // and 2RU and 3RU scale both write terms by 2 and 3.
      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1RU"),
              add(
                  add(
                      add(mult(2, RB, _c), mult(6, RC, _c), _c),
                      WB,
                      _c),
                  WC,
                  _c));
      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("2RU"),
              add(
                  add(
                      add(mult(2, RB, _c), mult(6, RC, _c), _c),
                      mult(2, WB, _c),
                      _c),
                  mult(2, WC, _c),
                  _c));
      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("3RU"),
              add(
                  add(
                      add(mult(2, RB, _c), mult(6, RC, _c), _c),
                      mult(3, WB, _c),
                      _c),
                  mult(3, WC, _c),
                  _c));
      // For 4RU the type1 write term is scaled by 4 and the type2 write term by 3, giving 2·RB +
      // 6·RC + 4·WB + 3·WC.
      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("4RU"),
              add(
                  add(
                      add(mult(2, RB, _c), mult(6, RC, _c), _c),
                      mult(4, WB, _c),
                      _c),
                  mult(3, WC, _c),
                  _c));

      // fill in missing totals from the read and write parts
      for (PortCapability pc : mdyn.portCapSet()) {
        // Each capability set above already has a total, so only entries holding read or write
        // parts without a total are changed here.
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
          // When one side is present it becomes the total unchanged, and when both are present
          // they are summed with r.add. When neither is present, null is passed.
          mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
        }
      }
      
      // The table is stored only after it is fully built, so this cache never holds a partial
      // table.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // One more than the slower sub-macro's latency; for example, type1 at 2 and type2 at 3 give 4.
    return add(max(type1.getLatency(), type2.getLatency()), 1);
  }
}
