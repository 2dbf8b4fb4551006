/*
 * Estimates a 2R2W memory macro built from an array of type1 macros and single type2 and type3
 * macros, each paired with a count. The constructor stores the parts and records the three
 * macro/count pairs in _types, which alone drives equals and hashCode. getMacroDynamicPower
 * combines the sub-macros' per-port dynamic power into totals for the eight read/write
 * combinations up to 2R2W. It caches the result in _dpRef until that reference is cleared. Latency
 * is the worst of the three sub-macros.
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

public class MM_2R2W_A78 extends MM_2R2W_ABSTRACT implements MacroLike {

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
   * These sizing values are kept only for toString and take no part in equals, hashCode or the
   * power estimate.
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
  /**
   * A null value in these caches means not yet computed.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference <>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference <>();
  
  @Override
  public String getAlgo() {
    return "2R2W_A78";
  }
  
  @Override public String getActualAlgo() {
    return "2R2W_A78";
  }
  
  /**
   * Adds the power cache to the parent's list, so clearing the listed references makes the next
   * getMacroDynamicPower call rebuild its result.
   */
  @Override
  public List<AtomicReference <?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference <?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  
  /**
   * Computed from _types on first call and then served from _hashCodeRef, matching equals, which
   * also compares only _types.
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
   * Equal when both are the same concrete class with matching macro/count maps; numBanks,
   * gateCount and the other sizing fields are ignored.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MM_2R2W_A78 other = (MM_2R2W_A78) obj;
    return _types.equals(other._types);
  }
  
  /**
   * Only frequency, words and bits go to the parent, which fixes the port capability at 2R2W.
   */
  @SuppressWarnings("unchecked")
  public MM_2R2W_A78(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP,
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
   * Runs the build on first call, or after _dpRef is cleared; every term shares the cell-count
   * breakup _c.
   */
  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      
      // The type3 and type2 writes are doubled through AlgoUtils.mult, while all reads and the
      // type1 write are taken once.
      DynamicPowerBreakup RS = AlgoUtils.dpb(this.type3, "1R", _c);
      DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(this.type3, "1W", _c), _c);
      DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(this.type1, "1W", _c);
      DynamicPowerBreakup RC = AlgoUtils.dpb(this.type2, "1R", _c);
      DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(this.type2, "1W", _c), _c);
      
      // One read touches type3, type2 and type1 once each; one write adds both write terms, the
      // type3 and type2 reads and the type1 write. Two-port groups double these, and mixed totals
      // add a read group to a write group. With every base term as 1: g1R is 3, g1W is 1+2+1+2+1 =
      // 7, so 2R2W is 6 + 14 = 20.
      DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
      DynamicPowerBreakup g2R_G = AlgoUtils.mult(2, g1R_G, _c);
      DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
      DynamicPowerBreakup g2W_G = AlgoUtils.mult(2, g1W_G, _c);
      DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);
      DynamicPowerBreakup g2R1W_G = AlgoUtils.add(g2R_G, g1W_G, _c);
      DynamicPowerBreakup g1R2W_G = AlgoUtils.add(g1R_G, g2W_G, _c);
      DynamicPowerBreakup g2R2W_G = AlgoUtils.add(g2R_G, g2W_G, _c);
      
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), g1R2W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), g2R1W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R2W"), g2R2W_G);
      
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
      // Stored only once every total is set, so _dpRef never holds a half-built result.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }
  
  /**
   * The type1 value comes from the MacroArray's own getLatency.
   */
  @Override
  public Latency getNonFloppedLatency() {
    return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
  }

  /**
   * Includes the cache references, so the text changes once the hash or power has been computed.
   */
  @Override
  public String toString() {
    return "MM_2R2W_A78(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
