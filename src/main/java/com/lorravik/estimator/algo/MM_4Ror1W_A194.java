/*
 * Models a four-read-or-one-write macro from two parts, each with an instance count recorded in
 * _types: an array of base macros, type1, and a second macro, type2. getMacroDynamicPower builds a
 * table for 1R, 2R, 3R, 4R and 1W once per cache reset. In that table a narrow read hits one type1
 * access, and a wider read adds type1 reads scaled by sub(n, 1) plus a type2 read. The write
 * combines a type1 write, scaled type1 reads and a type2 write. The table is cached in _dpRef,
 * which allRefsToCleanupBeforeReporting exposes for reset, and equality and hashing use only
 * _types.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

public class MM_4Ror1W_A194 extends MM_4Ror1W_ABSTRACT implements MacroLike {

  /**
   * Array of base macros; dpb and getLatency are applied to it as a whole, just as to a single
   * macro.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");

  /**
   * Second base macro, added once into the wider reads and supplying the write-side figure WC.
   */
  private final MacroLike type2;
  private final int type2_n;
  public static final Roles type2_roles = new Roles("BASE");

  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Words wP;

  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * Holds keys "type1" and "type2" in insertion order. It is the only input to equals and
   * hashCode, so two instances with the same parts and counts are equal whatever their n, ws, bP,
   * wP, numBanks or gateCount.
   */
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;

  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

  @Override
  public String getAlgo() {
    return "4Ror1W_A194";
  }

  @Override
  public String getActualAlgo() {
    return "4Ror1W_A194";
  }

  /**
   * @return List of all AtomicReference fields that need to be reset/nulled out.
   */
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    final List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    // Adds _dpRef so a reset forces getMacroDynamicPower to rebuild; _hashCodeRef is left out and
    // keeps its cached value.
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
    if (this == obj) return true;
    if (obj == null) return false;
    // Requires the exact class, so a subclass never compares equal to this one.
    if (getClass() != obj.getClass()) return false;

    MM_4Ror1W_A194 other = (MM_4Ror1W_A194) obj;

    return _types.equals(other._types);
  }


  public MM_4Ror1W_A194(final AlgoRunner _ar,
      final AlgoContext _ax,
      final Frequency f,
      final Words w,
      final Bits b,
      final BankCount n,
      final WordsArray ws,
      final Bits bP,
      final Words wP,
      final NumBanks numBanks,
      final Double gateCount,
      final MacroArray<MacroLike> type1,
      final int type1_n,
      final MacroLike type2,
      final int type2_n)
  {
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

    this._types = newLinkedHashMap();

    _types.put("type1", new Pair<Object, Integer>(type1, type1_n));
    _types.put("type2", new Pair<Object, Integer>(type2, type2_n));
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

      final CellCountBreakup _c = getCellCountBreakup();
      // NOOP's total is set here from the cell count breakup, so the loop below skips it.
      mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

      // The B terms come from a single type1 access and are used on their own for 1R and 2R.
      final DynamicPowerBreakup RB = dpb(type1, "1R", _c);
      final DynamicPowerBreakup R2B = dpb(type1, "2R", _c);
      final DynamicPowerBreakup WB = dpb(type1, "1W", _c);

      // The A terms scale type1's read by sub(n, 1) through mult and add one type2 read of the
      // same width.
      final DynamicPowerBreakup RA = add(mult(sub(n, 1), dpb(type1, "1R", _c), _c), dpb(type2, "1R", _c), _c);
      final DynamicPowerBreakup R2A = add(mult(sub(n, 1), dpb(type1, "2R", _c), _c), dpb(type2, "2R", _c), _c);
      final DynamicPowerBreakup WC = dpb(type2, "1W", _c);

      mdyn = mdyn.addForRead(portCap("1R"), RB);
      mdyn = mdyn.addForWrite(portCap("1R"), null);

      mdyn = mdyn.addForRead(portCap("2R"), R2B);
      mdyn = mdyn.addForWrite(portCap("2R"), null);

      // 3R and 4R each pair one type1 2R access with an A term, the 1R-wide one for 3R and the
      // 2R-wide one for 4R, and their writes stay null.
      mdyn = mdyn.addForRead(portCap("3R"), add(R2B, RA, _c));
      mdyn = mdyn.addForWrite(portCap("3R"), null);

      mdyn = mdyn.addForRead(portCap("4R"), add(R2B, R2A, _c));
      mdyn = mdyn.addForWrite(portCap("4R"), null);

      mdyn = mdyn.addForRead(portCap("1W"), null);
      // The single write sums, left to right, one type1 write, RB scaled by sub(n, 1), and the
      // type2 write WC.
      mdyn = mdyn.addForWrite(portCap("1W"), add(add(WB, mult(sub(n, 1), RB, _c), _c), WC, _c));

      // Total = read + write, or whichever of the two is present.
      for (final PortCapability pc : mdyn.portCapSet()) {
        // Only 1W has a null read, so its total equals its write sum, while 1R through 4R have
        // null writes, so their totals equal their reads.
        if (mdyn.getForTotal(pc) == null) {
          final DynamicPowerBreakup r = mdyn.getForRead(pc);
          final DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
        }
      }

      // The table is published only after all totals are filled.
      _dpRef.set(mdyn);
    }

    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // Latency is the larger of type1's and type2's latency, increased by 2 through add.
    return add(max(type1.getLatency(), type2.getLatency()), 2);
  }

  @Override
  public String toString() {
    return "MM_4Ror1W_A194(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
