/*
 * Models one 1R1W memory arrangement built from three component groups, each with an instance
 * count: an array of type1 macros, a type2 macro and a type3 macro. The constructor records the
 * groups in an ordered map, and that map alone drives equals and hashCode, so two instances with
 * the same groups but different sizing fields compare equal. Dynamic power per port mode and the
 * non-flopped latency come from the components' own figures. Power is computed on the first
 * request and then cached in _dpRef.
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

@SuppressWarnings("serial")
public class MM_1R1W_A160 extends MM_1R1W_ABSTRACT implements MacroLike {
  /**
   * Array of type1 macros, paired with type1_n in _types.
   */
  private final MacroArray<MacroLike> type1; // for type1 of size 1x sized banks
  private final int type1_n;

  /**
   * Role labels for each group, static so they can be read without building an instance.
   */
  public static final Roles type1_roles = new Roles("BASE");

  private final MacroLike type2; // for extra banks storage

  private final int type2_n;

  public static final Roles type2_roles = new Roles("BASE", "SPARE");

  private final MacroLike type3;
  private final int type3_n;

  public static final Roles type3_roles = new Roles("MT");

  /**
   * Sizing values used only by toString and the getters; none of them takes part in equals,
   * hashCode, power or latency.
   */
  private final BankCount n;

  private final WordsArray ws;
  private final Bits bP;
  private final Bits p; // 1-p is bitswitched

  private final Words wP;
  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * Ordered map from group name to a (component, count) pair; it is the sole basis of equality and
   * hashing.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  /**
   * Lazy caches, filled on first use: the hash taken from _types, and the power table.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public String getAlgo() {
    return "1R1W_A160";
  }

  @Override
  public String getActualAlgo() {
    return "1R1W_A160";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Starts from the superclass list and adds _dpRef, so the cached power table is handed over
    // together with the superclass's references.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    // The hash is taken from _types once and reused afterward; _types is filled in the
    // constructor, so the cached value already reflects all three groups.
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
    // An exact class match keeps other MM_1R1W_ABSTRACT subclasses unequal, even when their type
    // maps are equal.
    if (getClass() != obj.getClass()) return false;

    MM_1R1W_A160 other = (MM_1R1W_A160) obj;
    return _types.equals(other._types);
  }

  public MM_1R1W_A160(
      final AlgoRunner _ar,
      final AlgoContext _ax,
      Frequency f,
      Words w,
      Bits b,
      BankCount n,
      WordsArray ws,
      Bits bP,
      Bits p,
      Words wP,
      NumBanks numBanks,
      Double gateCount,
      MacroArray<MacroLike> type1,
      int type1_n,
      MacroLike type2,
      int type2_n,
      MacroLike type3,
      int type3_n) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.type3 = type3;
    this.type3_n = type3_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.p = p;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;

    // Insertion order type1, type2, type3 fixes the iteration order seen through types() and
    // toString.
    this._types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<>(type1, type1_n));
    _types.put("type2", new Utils.Pair<>(type2, type2_n));
    _types.put("type3", new Utils.Pair<>(type3, type3_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    // Returns the field itself rather than a copy; equals and hashCode read the same map.
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // A null reference means the table has not been built yet; once it is built, the same object
    // is returned on every later call.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      // The cell-count breakup is passed into every power operation below, starting with an empty
      // NOOP entry.
      CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      // RS and WS are the type3 read and write figures, and WS has already been run through
      // mult(2, ...); RB and WB take AlgoUtils.max over the type1 and type2 figures.
      DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c), WS = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
      DynamicPowerBreakup RB = AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
      DynamicPowerBreakup WB = AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));
      // The 1R total joins mult(2, RS) with RB. The 1W total adds WB and mult(2, WS) to the same
      // mult(2, RS) term. The 1R1W total carries the mult(2, RS) term twice, plus RB, WB and
      // mult(2, WS).
      mdyn =
          mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(AlgoUtils.mult(2, RS, _c), RB, _c));
      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1W"),
              AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WB, _c), AlgoUtils.mult(2, WS, _c), _c));

      mdyn =
          mdyn.addForTotal(
              PortCapability.portCap("1R1W"),
              AlgoUtils.add(
                  AlgoUtils.add(
                      AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), AlgoUtils.mult(2, RS, _c), _c), RB, _c),
                      WB,
                      _c),
                  AlgoUtils.mult(2, WS, _c),
                  _c));

      // Fills any port mode still lacking a total from its read and write parts: the read part
      // alone, the write part alone, or their sum when both exist.
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
        }
      }
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // The type1 and type2 latencies are merged with AlgoUtils.max, and type3's latency is added to
    // that result.
    return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()), type3.getLatency());
  }

  @Override
  public String toString() {
    // Prints the cache references too, so output differs before and after hashCode or
    // getMacroDynamicPower has run; bank count and gate count come through the getters.
    return "MM_1R1W_A160("
        + "type1="
        + type1
        + ", type1_n="
        + type1_n
        + ", type2="
        + type2
        + ", type2_n="
        + type2_n
        + ", type3="
        + type3
        + ", type3_n="
        + type3_n
        + ", n="
        + n
        + ", ws="
        + ws
        + ", bP="
        + bP
        + ", p="
        + p
        + ", wP="
        + wP
        + ", numBanks="
        + getNumBanks()
        + ", gateCount="
        + getGateCount()
        + ", _types="
        + _types
        + ", _hashCodeRef="
        + _hashCodeRef
        + ", _dpRef="
        + _dpRef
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
