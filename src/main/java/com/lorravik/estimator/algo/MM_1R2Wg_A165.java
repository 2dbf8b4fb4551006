/*
 * Models a 1R2Wg macro made from three sub-macros, each paired with a count, and derives its
 * per-port dynamic power and its latency from those parts. The constructor records the parts in
 * _types, and hashCode and equals rely on that map alone. getMacroDynamicPower builds one
 * MacroDynamicPower table from type1, type2 and type3 breakups on first use and caches it in
 * _dpRef, which allRefsToCleanupBeforeReporting hands out to callers. Latency is the AlgoUtils.max
 * of the type1 and type2 latencies, added to the type3 latency.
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

public class MM_1R2Wg_A165 extends MM_1R2Wg_ABSTRACT implements MacroLike {

  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public final static Roles type1_roles = new Roles("BASE");

  private final MacroLike type2;
  private final int type2_n;
  public final static Roles type2_roles = new Roles("BASE");

  private final MacroLike type3;
  private final int type3_n;
  public final static Roles type3_roles = new Roles("UNDEFINED");
  
  
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Bits p;
  private final Words wP;

  private final NumBanks numBanks;
  private final Double gateCount;
  /**
   * Insertion-ordered map from role key to the sub-macro and its count, filled once in the
   * constructor; it is the only input to hashCode and equals.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  /**
   * Stays null until the first hashCode call, so _types is hashed on first use and the cached
   * value is returned after that.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
  /**
   * Holds the finished power table; it is null until getMacroDynamicPower first completes, or
   * after a caller resets it to null.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
  
  
  @Override
  public String getAlgo() { return "1R2Wg_A165"; }

  @Override
  public String getActualAlgo() { return "1R2Wg_A165"; }
  
  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Appends _dpRef to the parent's refs; if a caller sets it back to null, the next
    // getMacroDynamicPower call rebuilds the table.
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
    final MM_1R2Wg_A165 other = (MM_1R2Wg_A165)obj;
    // Only _types is compared, so two instances with equal sub-macros and counts are equal even
    // when n, ws, bP, p, wP, numBanks or gateCount differ; this agrees with hashCode.
    return _types.equals(other._types);
  }

  
  public MM_1R2Wg_A165(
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
      MacroLike type2, int type2_n,
      MacroLike type3, int type3_n
      ) {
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
    // Entries go in as type1, type2, type3, and anyone iterating types() sees that order.
    _types = newLinkedHashMap();
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n)); 
    _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
    _types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }
  
  
  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    // The table is built only when nothing is cached; later calls return the stored table until
    // _dpRef is cleared.
    if(mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      
      // RS and WS come from type3 alone: one read, and two writes through mult(2, ...).
      DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
      DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
      
      // RB and WB combine the type1 and type2 breakups for the same operation through
      // AlgoUtils.max instead of adding them.
      DynamicPowerBreakup RB = AlgoUtils.max(
          AlgoUtils.dpb(type1, "1R", _c),
          AlgoUtils.dpb(type2, "1R", _c)
          );

      DynamicPowerBreakup WB = AlgoUtils.max(
          AlgoUtils.dpb(type1, "1W", _c),
          AlgoUtils.dpb(type2, "1W", _c)
          );
      

      
      // A read is RS plus RB, while a write is RS, WS and WB together, so the type3 read is
      // counted on writes as well.
      DynamicPowerBreakup t1R = AlgoUtils.add(RS, RB, _c);
      DynamicPowerBreakup t1W = AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c);
      
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), t1R);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), t1W);
      // Multi-port entries are built from the single-port ones: 2W is mult(2, t1W), 1R1W is t1R
      // plus t1W, and 1R2W is t1R plus mult(2, t1W), that is RS+RB plus twice RS+WS+WB.
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, t1W, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(t1R, t1W, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(t1R, AlgoUtils.mult(2, t1W, _c), _c));
      
      // Any capability that still has no total gets one from its read and write parts: the
      // non-null part when one part is null, and r.add(w) when both exist.
      for(PortCapability pc : mdyn.portCapSet()) {
        if(mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc,
              r == null ? w : (w == null ? r : r.add(w, _c)));
        }
      }
      // _dpRef is set only after every entry has been added.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()), type3.getLatency());
  }

  @Override
  public String toString() {
    // The AtomicReference fields print their current contents, so this output changes after
    // hashCode or getMacroDynamicPower has run.
    return "MM_1R2Wg_A165(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p + ", wP=" + wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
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
