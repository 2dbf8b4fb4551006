/*
 * Models a memory macro built from one base macro, type1, used type1_n times, and derives its
 * dynamic power and latency from that base. The constructor records type1 and its count in the
 * _types map, and equals and hashCode depend on that map alone. As a result, instances with the
 * same base and count compare equal whatever their frequency, size or bank settings.
 * getMacroDynamicPower builds a per-port-capability table once and caches it in _dpRef. The hash
 * code is cached the same way in _hashCodeRef.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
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

public class MM_2R2Ws_S750 extends MM_2R2Ws_ABSTRACT implements MacroLike
{
  @Override
  public String getAlgo()
  {
    return "2R2Ws_S750";
  }

  @Override
  public String getActualAlgo()
  {
    return "2R2Ws_S750";
  }
  
  
  /**
   * Starts from the parent's list and appends _dpRef, so whatever the caller does with these
   * references before reporting also reaches the cached dynamic-power table.
   */
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  
  /**
   * Derived only from _types, the same map that equals compares, so equal instances get equal
   * hashes; the first result is stored in _hashCodeRef and reused.
   */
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
  
  /**
   * Requires the exact same runtime class, not just a subtype, then compares only the _types maps;
   * frequency, words, bits, n, wP, numBanks and gateCount play no part.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MM_2R2Ws_S750 other = (MM_2R2Ws_S750) obj;
    return _types.equals(other._types);
  }
  
  private final MacroLike type1;
  private final int type1_n;
  
  public static final Roles type1_roles = new Roles("BASE"); 

  private final BankCount n;
  private final Words wP;
  
  private final NumBanks numBanks;
  private final Double gateCount;
  
  /**
   * Insertion-ordered map from slot name to a (macro, count) pair; here it holds the single entry
   * "type1" to (type1, type1_n), and types() returns this same instance.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
  
  public MM_2R2Ws_S750(AlgoRunner ar, AlgoContext ax,
      Frequency frequency, Words words, Bits bits,
      BankCount n, Words wP,
      NumBanks numBanks, Double gateCount,
      MacroLike type1, int type1_n)
  {
    super(ar, ax, frequency, words, bits);
    
    this.type1 = type1;
    this.type1_n = type1_n;
    
    this.n = n;
    this.wP = wP;
    
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    
    this._types = Utils.newLinkedHashMap();
    this._types.put("type1", new Utils.Pair<>(type1, type1_n));
  }
  
  
  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
    return _types;
  }
  
  
  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // The cached table is returned as is; otherwise it is built below and stored in _dpRef only
    // once complete.
    MacroDynamicPower mdyn = _dpRef.get(); if (mdyn != null) return mdyn;
    mdyn = new MacroDynamicPower();
    CellCountBreakup _c = getCellCountBreakup();

    
    // NOOP gets a breakup built from the cell counts alone, with no contribution from type1.
    mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
    
    // Each capability's read side is k copies of type1's single-read power and its write side k
    // copies of its single-write power, where k is the number of reads or writes the capability
    // names; for example 2R1W gets read = 2 x dpb(type1, "1R") and write = 1 x dpb(type1, "1W").
    mdyn = mdyn.addForRead (PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
    // A null side marks a capability with no operations of that kind, which the loop below uses to
    // choose how the total is formed.
    mdyn = mdyn.addForWrite(PortCapability.portCap("1R"),   null);

    mdyn = mdyn.addForRead (PortCapability.portCap("2R"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
    mdyn = mdyn.addForWrite(PortCapability.portCap("2R"),   null);

    mdyn = mdyn.addForRead (PortCapability.portCap("1W"), null);
    mdyn = mdyn.addForWrite(PortCapability.portCap("1W"),   AlgoUtils.dpb(type1, "1W", _c));

    mdyn = mdyn.addForRead (PortCapability.portCap("2W"), null);
    mdyn = mdyn.addForWrite(PortCapability.portCap("2W"),   AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));

    mdyn = mdyn.addForRead (PortCapability.portCap("1R1W"),   AlgoUtils.dpb(type1, "1R", _c));
    mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));

    mdyn = mdyn.addForRead (PortCapability.portCap("2R1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
    mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"),   AlgoUtils.dpb(type1, "1W", _c));
    
    mdyn = mdyn.addForRead (PortCapability.portCap("1R2W"),  AlgoUtils.dpb(type1, "1R", _c));
    mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));

    mdyn = mdyn.addForRead (PortCapability.portCap("2R2W"),   AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
    mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));
    
    
    // A capability without a total gets read alone if write is null, write alone if read is null,
    // and otherwise read plus write; 2R2W thus totals 2 x 1R plus 2 x 1W of type1.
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
    // The sum of type1's latency with itself, twice the base latency.
    return AlgoUtils.add(type1.getLatency(), type1.getLatency());
  }
  
  @Override
  public String toString()
  {
    return "MM_2R2Ws_S750(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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
