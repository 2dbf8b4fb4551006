/*
 * Models a composite memory macro labelled 1R1W_A417, built from nine sub-macros with counts,
 * where type3 and type6 are macro arrays rather than single macros. The constructor stores all
 * arguments and records the sub-macros in an ordered map, which alone decides equals and hashCode.
 * The first call to getMacroDynamicPower derives read, write and combined costs from type1, type2
 * and the type3 array, fills in totals for any remaining port capability, and caches the result.
 * Latency is the maximum over type1 to type4.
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

public class MM_1R1W_A417 extends MM_1R1W_ABSTRACT implements MacroLike {

  /**
   * Both name methods return this label unchanged.
   */
  @Override
  public String getAlgo() {
    return "1R1W_A417";
  }

  @Override
  public String getActualAlgo() {
    return "1R1W_A417";
  }

  // ------------------------------COMMON CODE----------------------------------------------------

  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  /**
   * Lazily stores the map-derived hash so that later hashCode calls skip recomputing it.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // The power cache is added to the superclass's cleanup references so it is handled together
    // with them before reporting.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      // The hash is computed on the first call only and stays fixed afterwards, which relies on
      // _types not changing.
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Because classes are compared, an A417 never equals an A416, even if their maps hold equal
    // entries.
    if (getClass() != obj.getClass()) return false;
    final MM_1R1W_A417 other = (MM_1R1W_A417) obj;
    // The sizing parameters play no part in the comparison.
    return _types.equals(other._types);
  }

  private final MacroLike type1;
  private final int type1_n;

  public static final Roles type1_roles = new Roles("BASE");

  private final MacroLike type2;
  private final int type2_n;

  public static final Roles type2_roles = new Roles("UNDEFINED");

  /**
   * type3 is an array here, and it feeds the RS and WS power terms as well as the latency maximum,
   * so those AlgoUtils calls and getLatency run against the array.
   */
  private final MacroArray<MacroLike> type3;
  private final int type3_n;

  public static final Roles type3_roles = new Roles("UNDEFINED");

  private final MacroLike type4;
  private final int type4_n;

  public static final Roles type4_roles = new Roles("UNDEFINED");

  private final MacroLike type5;
  private final int type5_n;

  public static final Roles type5_roles = new Roles("UNDEFINED");

  private final MacroArray<MacroLike> type6;
  private final int type6_n;

  public static final Roles type6_roles = new Roles("UNDEFINED");

  private final MacroLike type7;
  private final int type7_n;

  public static final Roles type7_roles = new Roles("UNDEFINED");

  private final MacroLike type8;
  private final int type8_n;

  public static final Roles type8_roles = new Roles("UNDEFINED");

  private final MacroLike type9;
  private final int type9_n;

  public static final Roles type9_roles = new Roles("UNDEFINED");

  /**
   * Stored only so that toString can print them.
   */
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Words wP;
  private final Bits y;
  private final Bits yP;
  private final Bits bPP;
  private final Bits q;
  private final Bits l;
  private final Bits lP;
  private final Bits s;
  private final Bits sP;
  private final Bits p;
  private final Words wPP;

  public MM_1R1W_A417(
      final AlgoRunner _ar,
      final AlgoContext _ax,
      final Frequency f,
      final Words w,
      final Bits b,
      final BankCount n,
      final WordsArray ws,
      final Bits bP,
      final Words wP,
      final Bits y,
      final Bits yP,
      final Bits bPP,
      final Bits q,
      final Bits l,
      final Bits lP,
      final Bits s,
      final Bits sP,
      final Bits p,
      final Words wPP,
      final NumBanks numBanks,
      final Double gateCount,
      final MacroLike type1,
      final int type1_n,
      final MacroLike type2,
      final int type2_n,
      final MacroArray<MacroLike> type3,
      final int type3_n,
      final MacroLike type4,
      final int type4_n,
      final MacroLike type5,
      final int type5_n,
      final MacroArray<MacroLike> type6,
      final int type6_n,
      final MacroLike type7,
      final int type7_n,
      final MacroLike type8,
      final int type8_n,
      final MacroLike type9,
      final int type9_n) {
    // Frequency, word count and width are passed to the superclass; the remaining arguments stay
    // in this class's own fields.
    super(_ar, _ax, f, w, b);

    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.type3 = type3;
    this.type3_n = type3_n;
    this.type4 = type4;
    this.type4_n = type4_n;
    this.type5 = type5;
    this.type5_n = type5_n;
    this.type6 = type6;
    this.type6_n = type6_n;
    this.type7 = type7;
    this.type7_n = type7_n;
    this.type8 = type8;
    this.type8_n = type8_n;
    this.type9 = type9;
    this.type9_n = type9_n;

    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wP = wP;
    this.y = y;
    this.yP = yP;
    this.bPP = bPP;
    this.q = q;
    this.l = l;
    this.lP = lP;
    this.s = s;
    this.sP = sP;
    this.p = p;
    this.wPP = wPP;

    this.numBanks = numBanks;
    this.gateCount = gateCount;

    // The linked map keeps entries in type1 to type9 order for types() callers; equality ignores
    // that order.
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<>(type1, type1_n));

    _types.put("type2", new Utils.Pair<>(type2, type2_n));

    _types.put("type3", new Utils.Pair<>(type3, type3_n));

    _types.put("type4", new Utils.Pair<>(type4, type4_n));

    _types.put("type5", new Utils.Pair<>(type5, type5_n));

    _types.put("type6", new Utils.Pair<>(type6, type6_n));

    _types.put("type7", new Utils.Pair<>(type7, type7_n));

    _types.put("type8", new Utils.Pair<>(type8, type8_n));

    _types.put("type9", new Utils.Pair<>(type9, type9_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    // Callers receive the same map that equals and hashCode use, not a copy.
    return _types;
  }

  /**
   * Cached power result; empty until the first getMacroDynamicPower call.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();

    // Concurrent first calls can each compute a result; whichever is set last remains.
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();

      // NOOP COST is ZERO!
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // Read and write costs of the type3 array: one read per macro read, and three writes (WS)
      // per macro write.
      DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);

      DynamicPowerBreakup WS =
          AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", _c), _c);

      DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c); // BASE
      DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c); // BASE

      DynamicPowerBreakup RC =
          AlgoUtils.dpb(type2, "1R", _c);

      DynamicPowerBreakup WC =
          AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);

      // 1R touches type1, type2 and type3 once each
      DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
      // Example: with type3 read 2, type3 write 1, type2 read 1, type2 write 1, and type1 read 2
      // and write 3, a 1W costs 2 + 3 + 1 + 2 + 3 = 11, a 1R costs 2 + 1 + 2 = 5, and 1R1W is 16.
      DynamicPowerBreakup g1W_G =
          AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
      DynamicPowerBreakup g2W_G = AlgoUtils.mult(2, g1W_G, _c);
      DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);

      // Add both
      DynamicPowerBreakup g1R2W_G = AlgoUtils.add(g1R_G, g2W_G, _c);

      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);

      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);

      // ----------------Fixup Dynamic Power--------------------
      for (PortCapability pc : mdyn.portCapSet()) {
        // Skips capabilities whose total is already set.
        if (mdyn.getForTotal(pc) != null) continue;

        DynamicPowerBreakup r = mdyn.getForRead(pc);
        DynamicPowerBreakup w = mdyn.getForWrite(pc);
        // Otherwise the total is formed from the read and write parts: their sum when both exist,
        // the one that exists when only one does, or null when neither does.
        mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
      }

      // ------------------------------------------------------
      _dpRef.set(mdyn);
    }

    return mdyn;
  }

  // ----------------------------------------------------------------------------------

  @Override
  public Latency getNonFloppedLatency() {
    // The slowest of type1 to type4 sets the latency; type5 to type9 are ignored.
    return AlgoUtils.max(
        type1.getLatency(), type2.getLatency(), type3.getLatency(), type4.getLatency());
  }

  // ----------------------------------------------------------------------------------

  @Override
  public String toString() {
    // The hash and power caches print as null until each has been computed at least once.
    return "MM_1R1W_A417(type1="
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
        + ", type4="
        + type4
        + ", type4_n="
        + type4_n
        + ", type5="
        + type5
        + ", type5_n="
        + type5_n
        + ", type6="
        + type6
        + ", type6_n="
        + type6_n
        + ", type7="
        + type7
        + ", type7_n="
        + type7_n
        + ", type8="
        + type8
        + ", type8_n="
        + type8_n
        + ", type9="
        + type9
        + ", type9_n="
        + type9_n
        + ", n="
        + n
        + ", ws="
        + ws
        + ", bP="
        + bP
        + ", wP="
        + wP
        + ", y="
        + y
        + ", yP="
        + yP
        + ", bPP="
        + bPP
        + ", q="
        + q
        + ", l="
        + l
        + ", lP="
        + lP
        + ", s="
        + s
        + ", sP="
        + sP
        + ", p="
        + p
        + ", wPP="
        + wPP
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

  /**
   * Assigned by the constructor from its numBanks argument and returned as is.
   */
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
}
