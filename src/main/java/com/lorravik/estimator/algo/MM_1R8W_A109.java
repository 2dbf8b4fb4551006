/*
 * Models a macro made from an array of type1 components and a single type2 component, each with a
 * count, and derives from both its dynamic power per port capability and its latency. Each group's
 * read and write breakups are taken once, and every port capability uses the larger of the two
 * groups' values. The constructor fixes an ordered map of the two groups, which alone drives
 * types(), equals and hashCode. The dynamic-power table is built on first request and cached in
 * _dpRef. That reference is handed out with the parent's, so it can be reset and then rebuilt.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;

public class MM_1R8W_A109 extends MM_1R8W_ABSTRACT implements MacroLike {
  private final MacroArray<MacroLike> type1 ;
  private final int                   type1_n ;
  public static final Roles           type1_roles = new Roles("BASE") ;

  /**
   * Unlike type1, this is a single macro rather than an array. Its breakups and latency still go
   * through the same dpb and max helpers.
   */
  private final MacroLike             type2 ;
  private final int                   type2_n ;
  public static final Roles           type2_roles = new Roles("UNDEFINED") ;

 /*****************************************************************************************************************************************************************************
  *  NOTE: fields passed in while constructing this algorithm.
  *  numBanks            number of banks
 ******************************************************************************************************************************************************************************/
  private final BankCount                       n ;
  /**
   * These fields and n are kept for toString; numBanks and gateCount are also returned by getters.
   * None of them affects equals, hashCode, dynamic power or latency.
   */
  private final WordsArray                      ws ;
  private final Bits                            bP ;
  private final Words                           wP ;
  private final NumBanks                        numBanks ;
  private final Double                          gateCount ;

  /**
   * Holds exactly two entries, "type1" then "type2", each pairing a component with its count. It
   * is filled once in the constructor and is the only input to equals and hashCode.
   */
  private final LinkedHashMap<String, Pair<Object, Integer>> _types ; // makes macro a container object

  @Override public String getAlgo() { return "1R8W_A109" ; }
  @Override public String getActualAlgo() { return "1R8W_A109" ; }
  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Builds a new list from the parent's references and adds _dpRef. Clearing these drops the
    // cached table, and the next getMacroDynamicPower call rebuilds it.
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret ;
  }
  
  /**
   * Caches the hash of _types after its first computation; null means the hash has not been
   * computed yet.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>() ;
  
  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get() ;
    if (hashCode == null) {
      hashCode = _types.hashCode() ;
      _hashCodeRef.set(hashCode) ;
    }
    return hashCode ;
  }
  
  @Override
  public boolean equals(Object obj) {
    // Equality needs the same runtime class and equal _types maps. Instances that differ only in
    // wP, numBanks, gateCount or the other stored fields therefore compare equal, which is
    // consistent with hashCode.
    if (this == obj)
      return true ;
    if (obj == null)
      return false ;
    if (getClass() != obj.getClass())
      return false ;
    
    MM_1R8W_A109 other = (MM_1R8W_A109) obj ;
    return _types.equals(other._types) ;
  }

  public MM_1R8W_A109( final AlgoRunner ar,       final AlgoContext ax,
                        final Frequency frequency, final Words wordsI, final Bits bitsI,
                        final BankCount n, final WordsArray ws, final Bits bP, final Words wP,
                        final NumBanks numBanks, final Double gateCount,
                        final MacroArray<MacroLike> type1, final int type1_n
                        ,final MacroLike type2  , final int type2_n
                      ) {
    super(ar, ax, frequency, wordsI, bitsI) ;
    this.type1   = type1 ;
    this.type1_n = type1_n ;
    this.type2 = type2 ;
    this.type2_n = type2_n ;
    this.n = n ;
    this.ws= ws ;
    this.bP = bP ;
    this.wP = wP ;
    this.numBanks = numBanks ;
    this.gateCount              = gateCount;

    // The linked map keeps insertion order, so type1 always precedes type2 when types() is
    // iterated.
    _types = newLinkedHashMap() ;
    _types.put("type1", new Pair<Object, Integer>(type1, type1_n)) ;
    _types.put("type2", new Pair<Object, Integer>(type2, type2_n)) ;

        }

  @Override public LinkedHashMap<String, Pair<Object, Integer>> types() { return _types ; }
  
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>() ;

  /***************************************************************************************************************************************************************
   *  NOTE: Method to return Dynamic Power.
   ***************************************************************************************************************************************************************/
  @Override
public MacroDynamicPower getMacroDynamicPower() {
    // Returns the cached table when one is present; otherwise it builds the table and stores it
    // only after every entry is in.
    MacroDynamicPower mdyn = _dpRef.get() ;
    if (mdyn == null) {
      mdyn = new MacroDynamicPower() ;
      final CellCountBreakup cellCount = getCellCountBreakup() ;

      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(cellCount)) ;

      // RB and WB are type1's read and write breakups, and RC and WC are the same breakups for
      // type2.
      DynamicPowerBreakup RB = dpb(type1, "1R", cellCount) ;
      DynamicPowerBreakup WB = dpb(type1, "1W", cellCount) ;

      DynamicPowerBreakup RC = dpb(type2, "1R", cellCount) ;
      DynamicPowerBreakup WC = dpb(type2, "1W", cellCount) ;

      DynamicPowerBreakup maxW = max(WB, WC) ;
      // A single read costs the larger of the two reads, max(RB, RC).
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), max(RB, RC)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), max(WB, WC)) ;
      // Each "kW" entry is k times the larger write, so "2W" is mult(2, max(WB, WC)).
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), mult(2, max(WB, WC), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), mult(3, max(WB, WC), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), mult(4, max(WB, WC), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("5W"), mult(5, max(WB, WC), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("6W"), mult(6, max(WB, WC), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("7W"), mult(7, max(WB, WC), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("8W"), mult(8, max(WB, WC), cellCount)) ;
      // Each "1RkW" entry adds the larger read to k larger writes. For example, "1R3W" is
      // add(max(RB, RC), mult(3, max(WB, WC))). "1R1W" keeps the same shape with mult(1, ...).
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), add(max(RB, RC), mult(1, max(WB, WC), cellCount), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), add(max(RB, RC), mult(2, max(WB, WC), cellCount), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), add(max(RB, RC), mult(3, max(WB, WC), cellCount), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), add(max(RB, RC), mult(4, max(WB, WC), cellCount), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R5W"), add(max(RB, RC), mult(5, max(WB, WC), cellCount), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R6W"), add(max(RB, RC), mult(6, max(WB, WC), cellCount), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R7W"), add(max(RB, RC), mult(7, max(WB, WC), cellCount), cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R8W"), add(max(RB, RC), mult(8, max(WB, WC), cellCount), cellCount)) ;

      // Any capability without a total gets one from its read and write parts. It uses the read
      // part alone, the write part alone, or their sum when both exist, and null when neither
      // exists.
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc) ;
          DynamicPowerBreakup w = mdyn.getForWrite(pc) ;
          mdyn = mdyn.addForTotal(pc, r == null? w : (w == null? r : r.add(w, cellCount))) ;
        }
      }
      _dpRef.set(mdyn) ;
    }
    return mdyn ;
  } // getMacroDynamicPower()

  @Override public Latency getNonFloppedLatency() {
    // Takes the larger of the type1 and type2 latencies and adds 2.
    return add(max(type1.getLatency(), type2.getLatency()), 2) ;
  }

  @Override
public String toString() {
    // wP, numBanks and gateCount are printed, the last two through their getters, along with the
    // cached hash and dynamic-power references.
    return "MM_1R8W_A109(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n="
            + type2_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")" ;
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
