/*
 * Models a macro made of three component macros: an array of base macros (type1) and two further
 * macros (type2, type3). getMacroDynamicPower combines one-read and one-write breakups from all
 * three into totals per port capability. It caches the result in _dpRef, which
 * allRefsToCleanupBeforeReporting hands out for resetting. Latency is the slowest component plus
 * 1. equals and hashCode use only the three (component, count) pairs in _types.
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

public class MM_4Cor1A_C42 extends MM_4Cor1A_ABSTRACT implements MacroLike {
  public String getAlgo() { return "4Cor1A_C42"; }
  public String getActualAlgo() { return "4Cor1A_C42"; }
  /**
   * Adds _dpRef to the parent's references, so a reset to null forces getMacroDynamicPower to
   * rebuild the power on its next call.
   */
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  @Override
  public int hashCode() {
    // Computed from _types on the first call and kept in _hashCodeRef afterwards.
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
    // Exact class match, so objects of other classes never compare equal.
    if (getClass() != obj.getClass())
      return false;
    MM_4Cor1A_C42 other = (MM_4Cor1A_C42) obj;
    // Compares the three (component, count) pairs in order; n, ws, bP, p, wP, numBanks, gateCount
    // and the parent's inputs are not considered.
    return _types.equals(other._types);
  }



  /**
   * The base component, held as a MacroArray rather than a single MacroLike, unlike type2 and
   * type3.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");
  private final MacroLike type2;
  private final int type2_n;
  /**
   * type2 and type3 carry the role UNDEFINED, while type1 carries BASE.
   */
  public static final Roles type2_roles = new Roles("UNDEFINED");
  private final MacroLike type3;
  private final int type3_n;
  public static final Roles type3_roles = new Roles("UNDEFINED");
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Bits p;
  private final Words wP;
  private final NumBanks numBanks;
  private final Double gateCount;
  /**
   * Keys "type1", "type2" and "type3" are inserted in that order, and LinkedHashMap keeps it for
   * printing and iteration.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
  public MM_4Cor1A_C42(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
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
    this._types = Utils.newLinkedHashMap();
    this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    this._types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
    this._types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
  }
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }
  public MacroDynamicPower getMacroDynamicPower() {
    // Null means the power has not been built yet or the reference was reset.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      // Read and write breakups per component, each resolved against this macro's cell-count
      // breakup _c: the C pair comes from type2, the S pair from type3 and the B pair from type1.
      DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
      DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c);
      DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
      DynamicPowerBreakup WS = AlgoUtils.dpb(type3, "1W", _c);
      DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
      // 1C adds one read and one write from every component, six breakups in all.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1C"),     AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RB,RC, _c),RS, _c), WB, _c), WC, _c), WS, _c));
      // Each kC total multiplies all six breakups by k before summing; for 2C that is
      // 2·RB+2·RC+2·RS+2·WB+2·WC+2·WS.
      mdyn = mdyn.addForTotal(PortCapability.portCap("2C"),     AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), RB, _c), AlgoUtils.mult(Integer.valueOf(2), RC, _c), _c), AlgoUtils.mult(Integer.valueOf(2), RS, _c), _c), AlgoUtils.mult(Integer.valueOf(2), WB, _c), _c), AlgoUtils.mult(Integer.valueOf(2), WC, _c), _c), AlgoUtils.mult(Integer.valueOf(2), WS, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("3C"),     AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(3), RB, _c), AlgoUtils.mult(Integer.valueOf(3), RC, _c), _c), AlgoUtils.mult(Integer.valueOf(3), RS, _c), _c), AlgoUtils.mult(Integer.valueOf(3), WB, _c), _c), AlgoUtils.mult(Integer.valueOf(3), WC, _c), _c), AlgoUtils.mult(Integer.valueOf(3), WS, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("4C"),     AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(4), RB, _c), AlgoUtils.mult(Integer.valueOf(4), RC, _c), _c), AlgoUtils.mult(Integer.valueOf(4), RS, _c), _c), AlgoUtils.mult(Integer.valueOf(4), WB, _c), _c), AlgoUtils.mult(Integer.valueOf(4), WC, _c), _c), AlgoUtils.mult(Integer.valueOf(4), WS, _c), _c));
      // 1A uses the same factor of four on every breakup as 4C, with WC added before WB.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1A"),     AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(4), RB, _c), AlgoUtils.mult(Integer.valueOf(4), RC, _c), _c), AlgoUtils.mult(Integer.valueOf(4), RS, _c), _c), AlgoUtils.mult(Integer.valueOf(4), WC, _c), _c), AlgoUtils.mult(Integer.valueOf(4), WB, _c), _c), AlgoUtils.mult(Integer.valueOf(4), WS, _c), _c));

      // Fill in any missing totals from the read and write breakups
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          // Fills a missing total from the read and write breakups: only write if read is null,
          // only read if write is null, otherwise their sum; it stays null when both are absent.
          mdyn = mdyn.addForTotal(pc, (r== null) ? w : ((w == null) ? r : r.add(w, _c)));
        }
      }
      _dpRef.set(mdyn);
    }
    return mdyn;
  }
  public Latency getNonFloppedLatency() {
    // Takes the largest of the three component latencies and adds 1; with latencies 2, 3 and 1 the
    // result is 4.
    return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency()), Integer.valueOf(1));
  }
  @Override
  public String toString() {
    // The AtomicReference fields print whatever they currently hold, so the output differs before
    // and after the caches are filled.
    return "MM_4Cor1A_C42(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
  }
  
  @Override
  public NumBanks getNumBanks() {
    return this.numBanks;
  }
  
  @Override
  public Double getGateCount() {
    return this.gateCount;
  }
}
