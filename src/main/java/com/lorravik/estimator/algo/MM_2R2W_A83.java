/*
 * Estimates a 2R2W memory macro from an array of type1 macros and single type2 and type3 macros,
 * each with a count, and caches its per-port dynamic power in _dpRef. The two-read cost may use
 * type1's own 2R figure. The standalone write totals use a lighter write group than the one added
 * into mixed read/write totals. The macro/count pairs in _types alone define equals and hashCode,
 * and latency is the worst of the three sub-macros.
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

public class MM_2R2W_A83 extends MM_2R2W_ABSTRACT implements MacroLike {
  
  /**
   * The counts ending in _n only enter _types and toString; the power and latency code reads only
   * the macros.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");
  private final MacroLike type2;
  private final int type2_n;
  public static final Roles type2_roles = new Roles("UNDEFINED");
  private final MacroLike type3;
  private final int type3_n;
  public static final Roles type3_roles = new Roles("UNDEFINED");
  /**
   * These sizing values appear only in toString and do not affect equals, hashCode or the power
   * estimate.
   */
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Bits p;
  private final Words wP;
  private final NumBanks numBanks;
  private final Double gateCount;
  /**
   * Insertion-ordered map from type1, type2 and type3 to each macro and its count.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference <>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference <>();
  
  @Override
  public String getAlgo() {
    return "2R2W_A83";
  }
  
  @Override public String getActualAlgo() {
    return "2R2W_A83";
  }
  
  /**
   * Adds the power cache to the parent's list; once it is cleared, the next getMacroDynamicPower
   * call rebuilds the result.
   */
  @Override
  public List<AtomicReference <?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference <?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  
  /**
   * Computed once from _types and then read from _hashCodeRef, in line with equals, which compares
   * only _types.
   */
  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }
  
  /**
   * Same concrete class and equal macro/count maps; numBanks, gateCount and the other sizing
   * fields are ignored.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MM_2R2W_A83 other = (MM_2R2W_A83) obj;
    return _types.equals(other._types);
  }
  
  /**
   * The parent receives only frequency, words and bits and fixes the port capability at 2R2W.
   */
  @SuppressWarnings("unchecked")
  public MM_2R2W_A83(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP,
      NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
    super(ar, ax, frequency, words, bits);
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
    this._types.put("type1", new Utils.Pair<>(type1, type1_n));
    this._types.put("type2", new Utils.Pair<>(type2, type2_n));
    this._types.put("type3", new Utils.Pair<>(type3, type3_n));
    
  }
  
  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }
  
  /**
   * Builds on first call, or after _dpRef is cleared, with one cell-count breakup _c shared by all
   * terms.
   */
  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      
      // The type2 and type3 reads are tripled and their writes doubled through AlgoUtils.mult;
      // type1 gives one read, one 2R read and one write.
      DynamicPowerBreakup RS = AlgoUtils.mult(3, AlgoUtils.dpb(this.type2, "1R", _c), _c);
      DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(this.type2, "1W", _c), _c);
      DynamicPowerBreakup RC = AlgoUtils.mult(3, AlgoUtils.dpb(this.type3, "1R", _c), _c);
      DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(this.type3, "1W", _c), _c);
      DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);
      DynamicPowerBreakup R2B = AlgoUtils.dpb(this.type1, "2R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(this.type1, "1W", _c);
      
      // g2R doubles the type2 and type3 reads but takes the larger of two type1 single reads and
      // type1's 2R figure.
      DynamicPowerBreakup g1R = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
      DynamicPowerBreakup g2R = AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), AlgoUtils.mult(2, RC, _c), _c), AlgoUtils.max(AlgoUtils.mult(2, RB, _c), R2B), _c);
      // g1W counts the type2 and type3 reads, the type1 write, WS twice and WC once, and g2W
      // doubles it. ng1W counts WS once and drops WC, and ng2W adds ng1W to g1W.
      DynamicPowerBreakup g1W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RC, _c), WB, _c), AlgoUtils.mult(2, WS, _c), _c), WC, _c);
      DynamicPowerBreakup g2W = AlgoUtils.mult(2, g1W, _c);
      DynamicPowerBreakup ng1W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RC, _c), WS, _c), WB, _c);
      DynamicPowerBreakup ng2W = AlgoUtils.add(ng1W, g1W, _c);
      
      // Standalone 1W and 2W use ng1W and ng2W, while mixed totals add g1W or g2W to a read group.
      // With every base lookup as 1: RS=RC=3 and WS=WC=2, so g1R=7, g2R=6+6+max(2,1)=14,
      // g1W=3+3+1+4+2=13, ng1W=9, 2W=22 and 2R2W=14+26=40.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), ng1W);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(g1R, g1W, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), ng2W);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(g2R, g1W, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(g1R, g2W, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R2W"), AlgoUtils.add(g2R, g2W, _c));
      
      // Fill in missing totals from the read and write parts
      for (PortCapability pc : mdyn.portCapSet()) {
        // A missing total becomes read plus write when both exist, or whichever exists; with
        // neither it is set to null.
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal (pc , r == null ? w : (w == null ? r : r.add(w, _c)));
        }
      }
      // Stored only after all totals are set, so _dpRef never holds a half-built result.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }
  
  @Override
  public Latency getNonFloppedLatency() {
    // The type1 value comes from the MacroArray's own getLatency.
    return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
  }
  
  @Override
  public String toString() {
    // Includes the cache references, so the text changes once the hash or power is computed.
    return "MM_2R2W_A83(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
