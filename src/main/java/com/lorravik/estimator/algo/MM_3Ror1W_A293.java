/*
 * Represents one 3Ror1W macro assembled from three groups of sub-macros plus bank and word
 * geometry: type1 as a 2D array, and type2 and type3 as 1D arrays, each with a count. Identity
 * rests only on the _types map built in the constructor, so equals and hashCode ignore m, n, ws,
 * bP, wc, wr and numBanks. Dynamic power is derived from per-access read and write costs of the
 * three groups on first request. It is cached in _dpRef, which is handed out for clearing before
 * reporting; the cached hash code is not.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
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

public class MM_3Ror1W_A293 extends MM_3Ror1W_ABSTRACT 
implements MacroLike
{
  public String getAlgo() { return "3Ror1W_A293"; }
  public String getActualAlgo() { return "3Ror1W_A293"; }

  private final Macro2DArray< MacroLike > type1;
  private final         int               type1_n;
  public  static final  Roles             type1_roles = new Roles("BASE");

  private final MacroArray< MacroLike >   type2;
  private final         int               type2_n;
  public  static final  Roles             type2_roles = new Roles("BASE");

  private final MacroArray< MacroLike >   type3;
  private final         int               type3_n;
  public  static final  Roles             type3_roles = new Roles("BASE");

  /**
   * Bank counts that scale the read-rebuild terms in getMacroDynamicPower, which add m-1 and n-1
   * extra base reads.
   */
  private final BankCount       m;
  private final BankCount       n;
  private final Words2DArray    ws;
  private final Bits            bP;

  private final WordsArray      wc;
  private final WordsArray      wr;

  private final NumBanks        numBanks;

  /**
   * Keyed in the order type1, type2, type3, each pairing a group with its count. Two macros with
   * equal groups and counts compare equal even when their geometry differs.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> 
                                _types = Utils.newLinkedHashMap();
  /**
   * Holds the hash of _types, computed on the first call and never recomputed, so _types must stay
   * unchanged after construction.
   */
  private final AtomicReference<Integer> 
                                _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower>  
                                _dpRef = new AtomicReference<>();

  // list of atomic references to cleanup before reporting
  public List< AtomicReference<?> > allRefsToCleanupBeforeReporting() {
    // Starts from the superclass's list and appends _dpRef, so clearing resets the cached power;
    // _hashCodeRef is not added and keeps its value.
    final List< AtomicReference<?> > ret = Utils.newArrList( super.allRefsToCleanupBeforeReporting() );
    ret.add(_dpRef);
    return ret;
  }
  
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    if ( hashCode == null ) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }
  
  
  public boolean equals(final Object obj) {
    if (this == obj) { return true; }
    if (obj == null) { return false; }
    // Exact class comparison, so a subclass instance or an MM_3Ror1W_A93 never equals this one
    // even with identical groups.
    if (getClass() != obj.getClass()) { return false; }
    final MM_3Ror1W_A293 other = (MM_3Ror1W_A293) obj;
    return _types.equals(other._types);
  }
  
  
  public MM_3Ror1W_A293
  ( 
    AlgoRunner      _ar
  , AlgoContext     _ax
  , Frequency       f
  , Words           w
  , Bits            b
  , BankCount       m
  , BankCount       n
  , Words2DArray    ws
  , Bits            bP
  , WordsArray      wc
  , WordsArray      wr
  , NumBanks        numBanks
  , Macro2DArray< MacroLike > type1, int type1_n
  , MacroArray< MacroLike >   type2, int type2_n
  , MacroArray< MacroLike >   type3, int type3_n
  )
  {
    super(_ar, _ax, f, w, b);
    this.type1   = type1;
    this.type1_n = type1_n;
    this.type2   = type2;
    this.type2_n = type2_n;
    this.type3   = type3;
    this.type3_n = type3_n;
    this.m       = m;
    this.n       = n;
    this.ws      = ws;
    this.bP      = bP;
    this.wc      = wc;
    this.wr      = wr;
    this.numBanks = numBanks;
    // Insertion order here fixes the iteration order of types() and the _types text in toString.
    this._types.put("type1", new Utils.Pair<Object,Integer>(type1 , type1_n));
    this._types.put("type2", new Utils.Pair<Object,Integer>(type2 , type2_n));
    this._types.put("type3", new Utils.Pair<Object,Integer>(type3 , type3_n));
  }
  
  
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  
  public MacroDynamicPower getMacroDynamicPower() {
    // Built on the first call and reused afterwards; once cleanup empties _dpRef, the next call
    // rebuilds it.
    MacroDynamicPower mdyn = _dpRef.get();
    if ( mdyn == null ) {
      mdyn = new MacroDynamicPower();
      final CellCountBreakup       _c = getCellCountBreakup();
          mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup (_c));

      // Cost of one read (R) or write (W) on each group: B for type1, X for type2, Y for type3.
      final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
      final DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
      final DynamicPowerBreakup RX = AlgoUtils.dpb(type2, "1R", _c);
      final DynamicPowerBreakup WX = AlgoUtils.dpb(type2, "1W", _c);
      final DynamicPowerBreakup RY = AlgoUtils.dpb(type3, "1R", _c);
      final DynamicPowerBreakup WY = AlgoUtils.dpb(type3, "1W", _c);

      final DynamicPowerBreakup R1 = RB;
      // The 1RW base serves one read directly; a second read is rebuilt from the m-1 other base
      // reads and one type2 read. With m=4: RB + 3*RB + RX = 4*RB + RX.
      final DynamicPowerBreakup R2 = AlgoUtils.add(AlgoUtils.add(R1,    AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c),         _c), RX, _c);
      // A third read is rebuilt from n-1 further base reads and one type3 read on top of R2. With
      // m=4 and n=2: 5*RB + RX + RY.
      final DynamicPowerBreakup R3 = AlgoUtils.add(AlgoUtils.add(R2,    AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c),         _c), RY, _c);
      
      
      // A write pays its own WB, then (m-1) plus (n-1) base reads, one read and one write on
      // type2, and one read and one write on type3. With m=4 and n=2: WB + 4*RB + RX + WX + RY +
      // WY.
      final DynamicPowerBreakup W  = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(    WB
                                                            , AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c), _c)
                                                        , RX, _c)
                                                    , WX, _c)
                                                , AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c)
                                            , RY, _c)
                                        , WY, _c);

      // Reads and the write never share a cycle, so each capability is charged on its own.
      mdyn = mdyn. addForTotal( PortCapability.portCap("1R")  , R1);
      mdyn = mdyn. addForTotal( PortCapability.portCap("2R")  , R2);
      mdyn = mdyn. addForTotal( PortCapability.portCap("3R")  , R3);
      mdyn = mdyn. addForTotal( PortCapability.portCap("1W")  , W );
      
      // fill missing totals from the read and write parts
      for ( PortCapability pc : mdyn.portCapSet() ) {
        // Only capabilities still lacking a total are filled. The total becomes read plus write
        // when both exist, or whichever one is present; the four totals set above are left as they
        // are.
        if ( mdyn.getForTotal(pc) == null ) {
          final DynamicPowerBreakup r = mdyn.getForRead(pc);
          final DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
        }
      }

      
      // Caches the finished breakup so later calls skip the arithmetic.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  
  /**
   * The worst latency among the three groups; m and n do not enter it.
   */
  public Latency getNonFloppedLatency() { 
          return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency()); 
  }

  public String toString() {
    // The cache references print their current values, so the text shows whether the hash and
    // power have been computed yet.
    return "MM_3Ror1W_A293(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
         + ", type3=" + type3 + ", type3_n=" + type3_n + ", m=" + m + ", n=" + n + ", ws=" + ws + ", bP=" + bP
         + ", wc=" + wc + ", wr=" + wr + ", numBanks=" + getNumBanks()
         + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
  }

  public NumBanks getNumBanks() {
    return numBanks;
  }

}
