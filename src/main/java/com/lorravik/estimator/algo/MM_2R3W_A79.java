/*
 * Models a 2R3W memory macro assembled from three component macros: an array of base macros
 * (type1) and two further macros, type2 and type3, each with a count. Only the three (macro,
 * count) pairs in _types take part in equals and hashCode, and the hash is cached in _hashCodeRef.
 * getMacroDynamicPower composes a total power figure per port capability from the components'
 * single-port read and write power. It caches that table in _dpRef, which
 * allRefsToCleanupBeforeReporting exposes. Latency is the largest of the three component
 * latencies.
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

public class MM_2R3W_A79 extends MM_2R3W_ABSTRACT implements MacroLike
{
  @Override
  public String getAlgo()
  {
    return "2R3W_A79";
  }

  
  @Override
  public String getActualAlgo()
  {
    return "2R3W_A79";
  }

  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  
  
  @Override
  public int hashCode()
  {
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }
  
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MM_2R3W_A79 other = (MM_2R3W_A79) obj;
    return _types.equals(other._types);
  }

  
  /**
   * Only type1 is a MacroArray; it carries the BASE role, while type2 and type3 are tagged
   * UNDEFINED.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  
  public final static Roles type1_roles = new Roles("BASE"); 

  private final MacroLike type2;
  private final int type2_n;
  
  public final static Roles type2_roles = new Roles("UNDEFINED"); 

  private final MacroLike type3;
  private final int type3_n;
  
  public final static Roles type3_roles = new Roles("UNDEFINED"); 

  /**
   * n, ws, bP, p and wP are stored and printed by toString but do not enter power, latency or
   * equality.
   */
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Bits p;
  private final Words wP;
  
  private final NumBanks numBanks;
  private final Double gateCount;
  
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
  
  public MM_2R3W_A79(AlgoRunner ar, AlgoContext ax,
      Frequency frequency, Words words, Bits bits,
      BankCount n, WordsArray ws, Bits bP, Bits p, Words wP, 
      NumBanks numBanks, Double gateCount,
      MacroArray<MacroLike> type1, int type1_n,
      MacroLike type2, int type2_n,
      MacroLike type3, int type3_n)
  {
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
    
    // Insertion order fixes the entries as type1, type2, type3, the order types() hands to
    // callers.
    this._types = Utils.newLinkedHashMap();
    this._types.put("type1", new Utils.Pair<>(type1, type1_n));
    this._types.put("type2", new Utils.Pair<>(type2, type2_n));
    this._types.put("type3", new Utils.Pair<>(type3, type3_n));
  }
  
  
  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
    return _types;
  }

  
  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get(); if (mdyn != null) return mdyn;
    mdyn = new MacroDynamicPower();
    CellCountBreakup _c = getCellCountBreakup();
    mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
    
    // Per-component costs: the type3 part reads once and writes three times, the type2 part reads
    // once and writes twice, and type1 reads once and writes once.
    DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
    DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", _c), _c);
    
    DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
    DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
    
    DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
    DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);
    
    // One read is charged all three component reads (RS + RC + RB). One write is charged RS + WS +
    // RC + WC + WB, which includes the type3 and type2 reads and every write but not the type1
    // read RB.
    DynamicPowerBreakup g1R_G   = AlgoUtils.add(AlgoUtils.add(RS,    RC, _c), RB, _c);    
    DynamicPowerBreakup g1W_G   = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS,    WS, _c), RC, _c), WC, _c), WB, _c);
    DynamicPowerBreakup g2W_G   = AlgoUtils.mult(2, g1W_G, _c);
    
    DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);
    DynamicPowerBreakup g1R2W_G = AlgoUtils.add(g1R_G, g2W_G, _c);
    
    // Only totals are recorded for these capabilities, with no separate read or write side.
    mdyn = mdyn.addForTotal(PortCapability.portCap("1R"),   g1R_G  );
    mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),   g1W_G  );
    mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),   g2W_G  );
    mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
    mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), g1R2W_G);

    // Each capability with a reads and b writes comes out as a x g1R_G + b x g1W_G. For example,
    // 2R3W = g1R1W_G + g1R2W_G = (g1R + g1W) + (g1R + 2 g1W) = 2 g1R + 3 g1W, and 1R4W = g2W_G +
    // g1R2W_G = g1R + 4 g1W.
    mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(g1R_G, g1R_G,  _c));
    mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.add(g1W_G, g2W_G,  _c));
    mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.add(g2W_G, g2W_G,  _c));

    mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(g1W_G, g1R2W_G,  _c));
    mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(g2W_G, g1R2W_G, _c));

    mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(g1R_G, g1R1W_G, _c));
    mdyn = mdyn.addForTotal(PortCapability.portCap("2R2W"), AlgoUtils.add(g1R_G, g1R2W_G, _c));
    mdyn = mdyn.addForTotal(PortCapability.portCap("2R3W"), AlgoUtils.add(g1R1W_G, g1R2W_G, _c));
    
    
    // A capability still lacking a total gets read alone, write alone, or read plus write,
    // depending on which sides are non-null.
    for (PortCapability pc : mdyn.portCapSet()) {
      if (mdyn.getForTotal(pc) == null) {
        DynamicPowerBreakup readBreakup  = mdyn.getForRead (pc);
        DynamicPowerBreakup writeBreakup = mdyn.getForWrite(pc);
        
        mdyn = mdyn.addForTotal(pc,
            (readBreakup == null ? writeBreakup :
              (writeBreakup == null ? readBreakup : readBreakup.add(writeBreakup, _c))));
      }
    }
    
    
    _dpRef.set(mdyn);
    return mdyn;
  }  
  
  @Override
  public Latency getNonFloppedLatency() {
    // Takes the slowest of the three component latencies rather than summing them.
    return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
  }
  
  @Override
  public String toString()
  {
    return "MM_2R3W_A79(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
