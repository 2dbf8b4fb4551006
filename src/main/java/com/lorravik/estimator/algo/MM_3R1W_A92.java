/*
 * Models a 3R1W memory macro from two base groups and an extra group: an array type1, a single
 * macro type2, and a single macro type3 whose reads and writes are added to every port access.
 * getMacroDynamicPower takes the larger of the type1 and type2 breakups for each base port kind
 * and adds the type3 share. It caches the result in _dpRef, which allRefsToCleanupBeforeReporting
 * exposes so the result can be rebuilt. equals and hashCode depend only on the groups and counts
 * held in _types. The latency is the slower base group plus type3.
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

public class MM_3R1W_A92 extends MM_3R1W_ABSTRACT 
implements MacroLike
{
  public String getAlgo() { return "3R1W_A92"; }
  public String getActualAlgo() { return "3R1W_A92"; }

  private final MacroArray< MacroLike >   type1;
  private final int                       type1_n;
  public  static final  Roles             type1_roles = new Roles("BASE");

  private final MacroLike                 type2;
  private final int                       type2_n;
  public  static final  Roles             type2_roles = new Roles("BASE", "SPARE");

  private final MacroLike                 type3;
  private final int                       type3_n;
  public  static final  Roles             type3_roles = new Roles("MT");

  private final BankCount       n;
  private final WordsArray      ws;
  private final Bits            bP;
  private final Bits            p;
  private final Words           wP;

  private final NumBanks        numBanks;

  private final Double          gateCount;

  /**
   * Holds each group with its count; types() returns this map itself.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> 
                                _types = Utils.newLinkedHashMap();
  private final AtomicReference<Integer> 
                                _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower>  
                                _dpRef = new AtomicReference<>();

  // list of atomic references to cleanup before reporting
  public List< AtomicReference<?> > allRefsToCleanupBeforeReporting() {
    final List< AtomicReference<?> > ret = Utils.newArrList( super.allRefsToCleanupBeforeReporting() );
    // Clearing _dpRef makes the next getMacroDynamicPower call compute the power again.
    ret.add(_dpRef);
    return ret;
  }
  
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    // The hash is taken from _types alone and then kept, so _types must stay unchanged after the
    // first call.
    if ( hashCode == null ) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }
  
  
  public boolean equals(final Object obj) {
    if (this == obj) { return true; }
    if (obj == null) { return false; }
    if (getClass() != obj.getClass()) { return false; }
    final MM_3R1W_A92 other = (MM_3R1W_A92) obj;
    // Only the groups and counts are compared; n, ws, bP, p, wP, numBanks and gateCount play no
    // part.
    return _types.equals(other._types);
  }
  
  public MM_3R1W_A92
  ( 
    AlgoRunner      _ar
  , AlgoContext     _ax
  , Frequency       f
  , Words           w
  , Bits            b
  , BankCount       n
  , WordsArray      ws
  , Bits            bP
  , Bits            p
  , Words           wP
  , NumBanks        numBanks
  , Double          gateCount
  , MacroArray< MacroLike >   type1, int type1_n
  , MacroLike                 type2, int type2_n
  , MacroLike                 type3, int type3_n
  )
  {
    super(_ar, _ax, f, w, b);
    this.type1   = type1;
    this.type1_n = type1_n;
    this.type2   = type2;
    this.type2_n = type2_n;
    this.type3   = type3;
    this.type3_n = type3_n;
    this.n       = n;
    this.ws      = ws;
    this.bP      = bP;
    this.p       = p;
    this.wP      = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    // The entries go in as type1, type2, type3, which is the order types() iterates in.
    this._types.put("type1", new Utils.Pair<Object,Integer>(type1 , type1_n));
    this._types.put("type2", new Utils.Pair<Object,Integer>(type2 , type2_n));
    this._types.put("type3", new Utils.Pair<Object,Integer>(type3 , type3_n));
  }
  
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    // Computed only when nothing is cached.
    if ( mdyn == null ) {
      mdyn = new MacroDynamicPower();
      final CellCountBreakup       _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup (_c));

      final DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
      // Each type3 write is counted four times: if the type3 1W breakup were 5, WS would be 20.
      final DynamicPowerBreakup WS = AlgoUtils.mult(4, AlgoUtils.dpb(type3, "1W", _c), _c);
      // For each base port kind the larger of the type1 and type2 breakups is taken, so only the
      // costlier base group counts.
      final DynamicPowerBreakup RB = AlgoUtils.max( AlgoUtils.dpb(type1, "1R", _c)
                                                , AlgoUtils.dpb(type2, "1R", _c) );
      final DynamicPowerBreakup R2B= AlgoUtils.max( AlgoUtils.dpb(type1, "2R", _c)
                                                , AlgoUtils.dpb(type2, "2R", _c) );
      final DynamicPowerBreakup R3B= AlgoUtils.max( AlgoUtils.dpb(type1, "3R", _c)
                                                , AlgoUtils.dpb(type2, "3R", _c) );
      final DynamicPowerBreakup WB = AlgoUtils.max( AlgoUtils.dpb(type1, "1W", _c)
                                                , AlgoUtils.dpb(type2, "1W", _c) );


      // Every read port pays one RS on top of the base read.
      final DynamicPowerBreakup g1R_G  =                          AlgoUtils.add(RS, RB, _c);
      // Two reads cost two RS plus whichever is larger: two single base reads or one base 2R
      // access.
      final DynamicPowerBreakup g2R_G  = AlgoUtils.add(AlgoUtils.mult(2, RS, _c) 
                                                     , AlgoUtils.max( AlgoUtils.mult(2, RB, _c)
                                                                  , R2B)
                                                     , _c);
      // Three reads take the largest of three single reads, a 2R plus a 1R, and one 3R; with RS =
      // 1, RB = 2, R2B = 3 and R3B = 7, that is 3 + max(6, 5, 7) = 10.
      final DynamicPowerBreakup g3R_G  = AlgoUtils.add(AlgoUtils.mult(3, RS, _c) 
                                                     , AlgoUtils.max( AlgoUtils.mult(3, RB, _c)
                                                                  , AlgoUtils.add(R2B, RB, _c)
                                                                  , R3B)
                                                     , _c);
      // A write pays one RS, the fourfold WS and the larger base write WB.
      final DynamicPowerBreakup g1W_G  = AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c);
      // Mixed ports add the full write cost to the matching read-only total.
      final DynamicPowerBreakup g1R1W_G= AlgoUtils.add(g1R_G, g1W_G, _c);
      final DynamicPowerBreakup g2R1W_G= AlgoUtils.add(g2R_G, g1W_G, _c);
      final DynamicPowerBreakup g3R1W_G= AlgoUtils.add(g3R_G, g1W_G, _c);
      
      mdyn = mdyn. addForTotal( PortCapability.portCap("1R")  ,  g1R_G);
      mdyn = mdyn. addForTotal( PortCapability.portCap("2R")  ,  g2R_G);
      mdyn = mdyn. addForTotal( PortCapability.portCap("3R")  ,  g3R_G);
      mdyn = mdyn. addForTotal( PortCapability.portCap("1W")  ,  g1W_G);
      mdyn = mdyn. addForTotal( PortCapability.portCap("1R1W"),  g1R1W_G);
      mdyn = mdyn. addForTotal( PortCapability.portCap("2R1W"),  g2R1W_G);
      mdyn = mdyn. addForTotal( PortCapability.portCap("3R1W"),  g3R1W_G);

      // fill missing totals from the read and write parts
      for ( PortCapability pc : mdyn.portCapSet() ) {
        if ( mdyn.getForTotal(pc) == null ) {
          final DynamicPowerBreakup r = mdyn.getForRead(pc);
          final DynamicPowerBreakup w = mdyn.getForWrite(pc);
          // Uses the sum when both the read and write parts exist, otherwise whichever is present,
          // possibly null.
          mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
        }
      }

      
      // The stored object is returned by later calls until _dpRef is cleared.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  
  public Latency getNonFloppedLatency() { 
    // The type3 latency is added to the slower of the two base groups rather than compared with
    // them.
    return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()) 
                      , type3.getLatency()); 
  }

  public String toString() {
    return "MM_3R1W_A92(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
         + ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p
         + ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
         + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
  }

  public NumBanks getNumBanks() {
    return numBanks;
  }

  public Double getGateCount() {
    return gateCount;
  }
  
}
