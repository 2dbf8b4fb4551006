/*
 * Models a 1R2Wg macro made from two sub-macros with counts and derives its per-port dynamic power
 * and its latency from them. The power table stores separate read and write parts for each port
 * capability and then fills in the totals from those parts. hashCode and equals rely only on
 * _types. getMacroDynamicPower caches its result in _dpRef, which allRefsToCleanupBeforeReporting
 * hands out. Latency is the AlgoUtils.max of the two sub-macro latencies.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;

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

public class MM_1R2Wg_A221 extends MM_1R2Wg_ABSTRACT implements MacroLike {

  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public final static Roles type1_roles = new Roles("BASE");

  private final MacroLike type2;
  private final int type2_n;
  public final static Roles type2_roles = new Roles("UNDEFINED");
  
  
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Bits p;
  private final Words wP;

  private final NumBanks numBanks;
  private final Double gateCount;
  /**
   * Role key mapped to the sub-macro and its count, in the order type1 then type2; equality and
   * hashing depend on this map alone.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  /**
   * Null until the first hashCode call, after which the hash of _types is reused.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
  /**
   * Caches the built power table; if it is reset to null, the next call rebuilds the table.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
  
  
  @Override
  public String getAlgo() { return "1R2Wg_A221"; }

  @Override
  public String getActualAlgo() { return "1R2Wg_A221"; }
  
  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Adds the power cache to the parent's refs, so a caller that nulls it triggers a rebuild on
    // the next getMacroDynamicPower call.
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret; 
  }
  
  
  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    if(hashCode == null) {
        hashCode = _types.hashCode();
        _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) return true;
    if(obj == null) return false;
    if(getClass() != obj.getClass()) return false;
    final MM_1R2Wg_A221 other = (MM_1R2Wg_A221)obj;
    // Only _types is compared, so fields such as n, ws, numBanks and gateCount do not affect
    // equality, which keeps equals consistent with hashCode.
    return _types.equals(other._types);
  }

  
  public MM_1R2Wg_A221(
      AlgoRunner _ar,
      AlgoContext _ax,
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
      MacroArray<MacroLike> type1, int type1_n,
      MacroLike type2, int type2_n
      ) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.p = p;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    _types = newLinkedHashMap();
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n)); 
    _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }
  
  
  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    if(mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      
      // RB and WB are a single read and a single write breakup of the type1 array.
      DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
      
      // RSC is one type2 read; WSC is mult(2, ...) applied to one type2 write.
      DynamicPowerBreakup RSC = AlgoUtils.dpb(type2, "1R", _c);
      DynamicPowerBreakup WSC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);

      // 1R has only a read part; its write part is stored as null, so the totals loop takes the
      // read part alone.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.add(RSC, RB, _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
      
      mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
      // A lone write adds one type2 read to the AlgoUtils.max of WB and WSC.
      mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.add(RSC, AlgoUtils.max(WB, WSC), _c));
      
      // For 1R1W the read part matches 1R, but the write part adds RSC, WB and WSC together
      // instead of taking the max as 1W does.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.add(RSC, RB, _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(RSC, WB, _c), WSC, _c));
      
      mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
      // 2W has no read part; its write part doubles both the type2 read and the max(WB, WSC) term.
      mdyn = mdyn.addForWrite(PortCapability.portCap("2W"),
          AlgoUtils.add(
              AlgoUtils.mult(2, RSC, _c),
              AlgoUtils.mult(2, AlgoUtils.max(WB, WSC), _c),
              _c
              )
          );

      // 1R2W read part: two type2 reads plus one type1 read; the write part below adds two type2
      // reads, one WB and two WSC.
      mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"),
          AlgoUtils.add(
              AlgoUtils.mult(2, RSC, _c),
              RB,
              _c));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"),
          AlgoUtils.add(
              AlgoUtils.add(AlgoUtils.mult(2, RSC, _c), WB, _c),
              AlgoUtils.mult(2, WSC, _c),
              _c
              )
          );

      // Missing totals are filled from the read and write parts: 1W has a null read part, so its
      // total is just its write part, while 1R1W has both parts, so its total is r.add(w).
      for(PortCapability pc : mdyn.portCapSet()) {
        if(mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc,
              r == null ? w : (w == null ? r : r.add(w, _c)));
        }
      }
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // Latency is the AlgoUtils.max of the two sub-macro latencies, with nothing added after it.
    return AlgoUtils.max(type1.getLatency(), type2.getLatency());
  }

  @Override
  public String toString() {
    // The cache fields print their current contents, so the text differs before and after hashCode
    // or getMacroDynamicPower has run.
    return "MM_1R2Wg_A221(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p + ", wP=" + wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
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
