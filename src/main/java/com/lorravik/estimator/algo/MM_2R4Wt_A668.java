/*
 * Estimates a 2R4Wt macro built from three sub-macro groups, type1, type2 and type3, each stored
 * with a count. The constructor records all three in the ordered _types map, and that map alone
 * drives equality and the lazily cached hash code. getMacroDynamicPower builds a read, write and
 * total power table for each port capability from the groups' 1R and 1W breakups. It caches the
 * table in _dpRef, which allRefsToCleanupBeforeReporting returns together with the parent's
 * references. Non-flopped latency is the slowest of the three groups plus one.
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

public class MM_2R4Wt_A668
  extends MM_2R4Wt_ABSTRACT
  implements MacroLike
{
  /**
   * The three sub-macro groups and their counts: type1 is an array of macros, while type2 and
   * type3 are single macros, and all three feed the power and latency formulas.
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
  private final BankCount n;
  private final WordsArray ws;
  private final Bits p;
  private final Words wP;
  
  /**
   * Adds _dpRef to the parent's list, so the cached power table is among the references returned
   * for clearing before reporting.
   */
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  
  private final NumBanks numBanks;
  private final Double gateCount;
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  /**
   * Holds the hash of _types once it has been computed; it stays empty until the first hashCode
   * call.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
  
  public String getAlgo()
  {
    return "2R4Wt_A668";
  }
  
  public String getActualAlgo()
  {
    return "2R4Wt_A668";
  }
  
  /**
   * Computes the hash from _types on the first call and reuses it afterwards. This relies on
   * _types never changing after construction, and types() hands out the live map, so callers must
   * not modify it.
   */
  public int hashCode()
  {
    Integer hashCode = this._hashCodeRef.get();
    if (hashCode == null)
    {
      hashCode = this._types.hashCode();
      this._hashCodeRef.set(hashCode);
    }
    return hashCode;
  }
  
  /**
   * Two instances are equal when they have the same class and equal _types maps, meaning the same
   * sub-macro and count for each key. Frequency, words, bits, bank count, gate count and the other
   * fields are not compared.
   */
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    MM_2R4Wt_A668 other = (MM_2R4Wt_A668)obj;
    return this._types.equals(other._types);
  }
  
  public MM_2R4Wt_A668(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits p, Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n)
  {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;this.type1_n = type1_n;
    this.type2 = type2;this.type2_n = type2_n;
    this.type3 = type3;this.type3_n = type3_n;
    this.n = n;
    this.ws = ws;
    this.p = p;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    // Keys go in the fixed order type1, type2, type3, so every instance iterates its map in the
    // same order.
    this._types = Utils.newLinkedHashMap();
    
    this._types.put("type1", new Utils.Pair<>(type1, type1_n));
    this._types.put("type2", new Utils.Pair<>(type2, type2_n));
    this._types.put("type3", new Utils.Pair<>(type3, type3_n));
  }
  
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
    return this._types;
  }
  
  /**
   * Cached power table, null until getMacroDynamicPower first finishes or after the reference is
   * cleared.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
  
  /**
   * Builds the table on the first call and returns the cached one afterwards. Each addForRead and
   * addForWrite result is reassigned to mdyn, so the chain always continues from whatever object
   * those calls return.
   */
  public MacroDynamicPower getMacroDynamicPower()
  {
    MacroDynamicPower mdyn = this._dpRef.get();
    if (mdyn == null)
    {
      mdyn = new MacroDynamicPower();
      
      CellCountBreakup _c = getCellCountBreakup();
      
      // NOOP gets a total taken only from the cell-count breakup, and because that total is
      // already set, the fill-in loop below leaves it alone.
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      
      // RS, RB and RC are one 1R access of type3, type1 and type2. The matching write terms WS, WB
      // and WC scale one 1W access by 4, 2 and 3.
      DynamicPowerBreakup RS = AlgoUtils.dpb(this.type3, "1R", _c);
      DynamicPowerBreakup WS = AlgoUtils.mult(Integer.valueOf(4), AlgoUtils.dpb(this.type3, "1W", _c), _c);
      
      DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.mult(Integer.valueOf(2), AlgoUtils.dpb(this.type1, "1W", _c), _c);
      
      DynamicPowerBreakup RC = AlgoUtils.dpb(this.type2, "1R", _c);
      DynamicPowerBreakup WC = AlgoUtils.mult(Integer.valueOf(3), AlgoUtils.dpb(this.type2, "1W", _c), _c);
      
      // g1R_G combines one read of each group (RS, RC, RB), and g2R_G passes that sum through mult
      // with a factor of 2.
      DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
      DynamicPowerBreakup g2R_G = AlgoUtils.mult(Integer.valueOf(2), g1R_G, _c);
      
      // g1W_G combines RS, WS, RC, WC and WB. If every 1R and 1W breakup counted as 1 unit, that
      // would give 1+4+1+3+2 = 11.
      DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
      // g2W_G doubles RS, RC and WB but takes WS and WC once. On the same 1-unit basis that gives
      // 2+4+2+3+4 = 15.
      DynamicPowerBreakup g2W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), RS, _c), WS, _c), 
        AlgoUtils.mult(Integer.valueOf(2), RC, _c), _c), WC, _c), AlgoUtils.mult(Integer.valueOf(2), WB, _c), _c);
      
      // Pure read capabilities get a null write entry and pure write ones a null read entry. Mixed
      // capabilities such as 1R2W pair the matching read and write sums.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), g1R_G);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
      
      mdyn = mdyn.addForRead(PortCapability.portCap("2R"), g2R_G);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
      
      mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), g1W_G);
      
      mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), g2W_G);
      
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), g1R_G);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), g1W_G);
      
      mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), g1R_G);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), g2W_G);
      
      mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), g2R_G);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), g1W_G);
      
      mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), g2R_G);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), g2W_G);
      
      // Fills in a total for each capability that lacks one: the read entry alone if there is no
      // write, the write entry alone if there is no read, otherwise read.add(write). For example,
      // 1R gets g1R_G, and 2R1W gets g2R_G added to g1W_G.
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null)
        {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
        }
      }
      // The table is stored only after every capability has a total, so the cache never holds a
      // partly built table.
      this._dpRef.set(mdyn);
    }
    return mdyn;
  }
  
  /**
   * Takes the largest latency of the three groups and adds 1. If type1, type2 and type3 report 2,
   * 5 and 3, the result is 6.
   */
  public Latency getNonFloppedLatency()
  {
    return AlgoUtils.add(AlgoUtils.max(this.type1.getLatency(), this.type2.getLatency(), this.type3.getLatency()), 
      Integer.valueOf(1));
  }
  
  public String toString()
  {
    return "MM_2R4Wt_A668(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
  }
  
  public NumBanks getNumBanks()
  {
    return this.numBanks;
  }
  
  public Double getGateCount()
  {
    return this.gateCount;
  }
}
