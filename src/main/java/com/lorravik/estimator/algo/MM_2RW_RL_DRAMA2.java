/*
 * Models a memory macro built from four component macros, each paired with a count. From those
 * components and the bank parameters m and r it derives the non-flopped latency and a
 * dynamic-power table keyed by port capability. Identity rests only on the component/count map, so
 * instances built with different size or frequency arguments but equal pairs compare equal.
 * Dynamic power is computed on the first request and kept in _dpRef, which is handed to the
 * parent's cleanup list. When r compares equal to zero, type2 drops out of the latency and out of
 * the base read and write power.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

public class MM_2RW_RL_DRAMA2 extends MM_2RW_ABSTRACT implements MacroLike {

  // ==============================================================================================
  // 2-read-write port MM, DRAMA2 variant
  // ==============================================================================================

  // ===Base Component===
  private final MacroLike type1;
  private final int type1_n;
  /**
   * Role tags are exposed statically; only type1 carries BASE, and the other three are UNDEFINED.
   */
  public static final Roles type1_roles = new Roles("BASE");

  private final MacroLike type2;
  private final int type2_n;
  public static final Roles type2_roles = new Roles("UNDEFINED");

  private final MacroLike type3;
  private final int type3_n;
  public static final Roles type3_roles = new Roles("UNDEFINED");
    
  private final MacroLike type4;
  private final int type4_n;
  public static final Roles type4_roles = new Roles("UNDEFINED");

  // ===Datatypes===
  private final BankCount m;
  private final Words wb;
  private final Bits bP;
  private final Frequency fP;
  private final Words wP;
  private final BankCount n;
  private final Words wp;
  private final Words wr;
  private final BankCount r;
  private final Words wPP;
  private final Bits p;

  private final BankCount mP;

  private final NumBanks numBanks;

  @Override
  public String getAlgo() {
    return "2RW_RL_DRAMA2";
  }

  @Override
  public String getActualAlgo() {
    return "2RW_RL_DRAMA2";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // The parent's references are placed in a new list from Utils.newArrList and _dpRef is
    // appended, so the cached power table is handled together with them before reporting.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  /**
   * Holds the component/count pairs keyed type1 to type4; hashCode, equals and types() all read
   * this map.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

  @Override
  public int hashCode() {
    // The hash comes from _types alone and is cached after the first call; a race on the first
    // call only repeats the computation.
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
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
    // An exact class match is required, so an instance of a subclass never equals this one.
    if (getClass() != obj.getClass()) {
      return false;
    }
    MM_2RW_RL_DRAMA2 other = (MM_2RW_RL_DRAMA2) obj;
    // Bank and size fields are not compared; only the component/count pairs decide equality, which
    // matches hashCode.
    return _types.equals(other._types);
  }

  public MM_2RW_RL_DRAMA2(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount m, Words wb, Bits bP, Frequency fP, Words wP, BankCount n, Words wp, Words wr, BankCount r, Words wPP, Bits p, BankCount mP, NumBanks numBanks, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n, MacroLike type4, int type4_n) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.type3 = type3;
    this.type3_n = type3_n;
    this.type4 = type4;
    this.type4_n = type4_n;
    this.m = m;
    this.wb = wb;
    this.bP = bP;
    this.fP = fP;
    this.wP = wP;
    this.n = n;
    this.wp = wp;
    this.wr = wr;
    this.r = r;
    this.wPP = wPP;
    this.p = p;
    this.mP = mP;
    this.numBanks = numBanks;
    this._types = Utils.newLinkedHashMap();
        // The map always holds exactly four entries, one per component, whatever r is.
        this._types.put("type1", new Utils.Pair<>(type1, type1_n));
        this._types.put("type2", new Utils.Pair<>(type2, type2_n));
        this._types.put("type3", new Utils.Pair<>(type3, type3_n));
        this._types.put("type4", new Utils.Pair<>(type4, type4_n));
    }

  @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
  public Latency getNonFloppedLatency() {
    // The overall latency is the largest component latency; when r is zero, type2 is replaced by
    // lat(0) so its latency cannot raise the result, e.g. type2 at 3 and the others at 2 gives 2.
    return AlgoUtils.max(
      type1.getLatency(),
      ArithUtils.compare(r, 0) == 0 ? AlgoUtils.lat(0) : type2.getLatency(),
      type3.getLatency(),
      type4.getLatency()
    );
  }

  @Override
  public String toString() {
    return "MM_2RW_RL_DRAMA2(" + "type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + ", type4=" + type4 + ", type4_n=" + type4_n + ", m=" + m + ", wb=" + wb + ", bP=" + bP + ", fP=" + fP + ", wP=" + wP + ", n=" + n + ", wp=" + wp + ", wr=" + wr + ", r=" + r + ", wPP=" + wPP + ", p=" + p + ", mP=" + mP + ", numBanks=" + getNumBanks() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
  }

  @Override
  public NumBanks getNumBanks() {
    return this.numBanks;
  }

  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // calculator as per algo
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      // NOOP gets a breakup built only from the cell counts, with no component power added.
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      // RS and RC are single reads of type4 and type3; WS doubles a type4 write via
      // AlgoUtils.mult(2, ...).
      DynamicPowerBreakup RS = AlgoUtils.dpb(type4, "1R", _c), WS = AlgoUtils.mult(2, AlgoUtils.dpb(type4, "1W", _c), _c), RC = AlgoUtils.dpb(type3, "1R", _c);
      // WC likewise doubles a type3 write.
      DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
      // RB takes type1's read alone when r is zero, otherwise the larger of the type1 and type2
      // reads.
      DynamicPowerBreakup RB = (ArithUtils.compare(r, 0) == 0) ? AlgoUtils.dpb(type1, "1R", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
      // RR scales RB by m + 1; with m = 3 it is 4 × RB.
      DynamicPowerBreakup RR = AlgoUtils.mult(ArithUtils.add(m, 1), RB, _c);
      // WB1 picks the write power the same way RB picks the read power.
      DynamicPowerBreakup WB1 = (ArithUtils.compare(r, 0) == 0) ? AlgoUtils.dpb(type1, "1W", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));
      // WB = 2 × WB1 + (m − 1) × RB; with m = 3 that is 2 × WB1 + 2 × RB, and with m = 1 only 2 ×
      // WB1 remains.
      DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.mult(2, WB1, _c), AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c), _c);

      // One read costs RS + RC + RB.
      DynamicPowerBreakup g1R_G = AlgoUtils.add(
          AlgoUtils.add(
              RS,
              RC, _c
          ),
          RB, _c
      );

      // One write costs RS + WS + RC plus the larger of WC and WB.
      DynamicPowerBreakup g1W_G = AlgoUtils.add(
          AlgoUtils.add(
              AlgoUtils.add(
                  RS,
                  WS, _c
              ),
              RC, _c
          ),
          AlgoUtils.max(
              WC,
              WB
          ), _c
      );

      // Two reads cost max(2 × RB, RR) + 2 × RS + 2 × RC; with m = 1 both operands of the max are
      // 2 × RB, and with m = 3 RR at 4 × RB is compared against 2 × RB.
      DynamicPowerBreakup g2R_G = AlgoUtils.add(
          AlgoUtils.add(
              AlgoUtils.max(
                  AlgoUtils.mult(
                      2,
                      RB, _c
                  ),
                  RR
              ), AlgoUtils.mult(
                  2,
                  RS, _c
              ), _c
          ),
          AlgoUtils.mult(
              2,
              RC, _c
          ), _c
      );

      // A concurrent read and write is charged as the plain sum of the single-read and
      // single-write figures.
      DynamicPowerBreakup g1R1W_G = AlgoUtils.add(
          g1R_G,
          g1W_G, _c
      );

      // Two writes cost 2 × RS + WS + RC + WC + 2 × WB, adding both WC and WB rather than taking
      // their maximum.
      DynamicPowerBreakup g2W_G = AlgoUtils.add(
          AlgoUtils.add(
              AlgoUtils.add(
                  AlgoUtils.add(
                      AlgoUtils.mult(
                          2,
                          RS, _c
                      ),
                      WS, _c
                  ),
                  RC, _c
              ),
              WC, _c
          ),
          AlgoUtils.mult(
              2,
              WB, _c
          ), _c
      );

      // Each addForTotal result is reassigned, so later calls and the loop below work on the
      // returned table.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);

      // A capability without a total gets read plus write, or whichever side exists; if both are
      // null, the total stays null.
      for (PortCapability pc : mdyn.portCapSet()) {
        // if we don't have total fill in total with read + write
        if (mdyn.getForTotal(pc) == null) {
          // These locals r and w shadow the field r inside this block, so the field cannot be
          // reached here.
          DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, _c)));
        }
      }

      // The table is cached only after it is fully built, so _dpRef never exposes a partial table;
      // concurrent first calls may each build one, and the last set wins.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }
}
