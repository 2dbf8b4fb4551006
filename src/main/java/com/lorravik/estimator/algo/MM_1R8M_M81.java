/*
 * Models a macro built from two component groups, type1 and type2, each with a count, and derives
 * from them its dynamic power per port capability and its latency. The constructor records both
 * groups in an ordered map that backs types(), equals and hashCode, so identity depends only on
 * the components and their counts. getMacroDynamicPower builds one table on its first call and
 * caches it in _dpRef. allRefsToCleanupBeforeReporting hands that reference out with the parent's,
 * and once it is reset to null the next call rebuilds the table. Latency is taken from type1
 * alone.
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

public class MM_1R8M_M81 extends MM_1R8M_ABSTRACT implements MacroLike {
  private final MacroArray<MacroLike> type1 ;
  private final int                   type1_n ;
  public static final Roles           type1_roles = new Roles("BASE") ;

  private final MacroArray<MacroLike> type2 ;
  private final int                   type2_n ;
  public static final Roles           type2_roles = new Roles("UNDEFINED") ;

 /*****************************************************************************************************************************************************************************
  *  NOTE: fields passed in while constructing this algorithm.
  *  numBanks            number of banks
 ******************************************************************************************************************************************************************************/
  private final BankCount                       n ;
  /**
   * These fields and n above are stored here and appear in toString; numBanks and gateCount are
   * also returned by their getters. None of them takes part in equals, hashCode, dynamic power or
   * latency.
   */
  private final WordsArray                      ws ;
  private final Bits                            bP ;
  private final NumBanks                        numBanks ;
  private final Double                          gateCount ;

  /**
   * Holds exactly two entries, "type1" then "type2", each pairing a component group with its
   * count. It is filled once in the constructor and is the only input to equals and hashCode.
   */
  private final LinkedHashMap<String, Pair<Object, Integer>> _types ; // makes macro a container object

  @Override public String getAlgo() { return "1R8M_M81" ; }
  @Override public String getActualAlgo() { return "1R8M_M81" ; }
  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Builds a new list from the parent's references and adds _dpRef. Clearing these drops the
    // cached dynamic-power table, and the next getMacroDynamicPower call recomputes it.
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
    // Equality needs the same runtime class and equal _types maps, so instances that differ only
    // in numBanks, gateCount or the other stored fields compare equal. This matches hashCode,
    // which also hashes only _types.
    if (this == obj)
      return true ;
    if (obj == null)
      return false ;
    if (getClass() != obj.getClass())
      return false ;
    
    MM_1R8M_M81 other = (MM_1R8M_M81) obj ;
    return _types.equals(other._types) ;
  }

  public MM_1R8M_M81( AlgoRunner ar, AlgoContext ax,
                        Frequency frequency, Words wordsI, Bits bitsI,
                        BankCount n, WordsArray ws, Bits bP,NumBanks numBanks, Double gateCount,
                        MacroArray<MacroLike> type1, int type1_n
                        ,MacroArray<MacroLike> type2, int type2_n
                      ) {
    super(ar, ax, frequency, wordsI, bitsI) ;
    this.type1   = type1 ;
    this.type1_n = type1_n ;
    this.type2 = type2 ;
    this.type2_n = type2_n ;
    this.n = n ;
    this.ws= ws ;
    this.bP = bP ;
    this.numBanks = numBanks ;
    this.gateCount              = gateCount;


    // The linked map keeps insertion order, so type1 always comes before type2 when types() is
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
    // only after every entry has been added.
    MacroDynamicPower mdyn = _dpRef.get() ;
    if (mdyn == null) {
      mdyn = new MacroDynamicPower() ;
      final CellCountBreakup cellCount = getCellCountBreakup() ;

      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(cellCount)) ;

      // RB is type1's read breakup. DQ adds type2's write breakup to it and serves as the
      // single-read cost for "1R" and for every "1RkM" entry.
      DynamicPowerBreakup RB = dpb(type1, "1R", cellCount) ;

      DynamicPowerBreakup DQ = add(RB, dpb(type2, "1W", cellCount), cellCount) ;

      // WB combines type1's write with type2's read and is the cost of one "M" port. Each "kM"
      // entry is mult(k, WB), and each "1RkM" entry adds DQ to it. For example, "1R3M" is add(DQ,
      // mult(3, WB)).
      DynamicPowerBreakup WB = add(dpb(type1, "1W", cellCount), dpb(type2, "1R", cellCount),
                                   cellCount);

      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), DQ) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1M"), WB) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1M"), add(DQ, WB, cellCount)) ;

      mdyn = mdyn.addForTotal(PortCapability.portCap("2M"), mult(2, WB, cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2M"), add(DQ, mult(2, WB, cellCount),
                                                                    cellCount)) ;

      mdyn = mdyn.addForTotal(PortCapability.portCap("3M"), mult(3, WB, cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R3M"), add(DQ, mult(3, WB, cellCount),
                                                                    cellCount)) ;

      mdyn = mdyn.addForTotal(PortCapability.portCap("4M"), mult(4, WB, cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R4M"), add(DQ, mult(4, WB, cellCount),
                                                                    cellCount)) ;

      mdyn = mdyn.addForTotal(PortCapability.portCap("5M"), mult(5, WB, cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R5M"), add(DQ, mult(5, WB, cellCount),
                                                                    cellCount)) ;

      mdyn = mdyn.addForTotal(PortCapability.portCap("6M"), mult(6, WB, cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R6M"), add(DQ, mult(6, WB, cellCount),
                                                                    cellCount)) ;

      mdyn = mdyn.addForTotal(PortCapability.portCap("7M"), mult(7, WB, cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R7M"), add(DQ, mult(7, WB, cellCount),
                                                                    cellCount)) ;

      mdyn = mdyn.addForTotal(PortCapability.portCap("8M"), mult(8, WB, cellCount)) ;
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R8M"), add(DQ, mult(8, WB, cellCount),
                                                                    cellCount)) ;

      // Any capability in the table that still has no total gets one from its read and write
      // parts. If only a read part exists it is used, if only a write part exists it is used, and
      // if both exist they are summed. If neither exists, the total is set to null.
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
    // Takes the largest latency found in type1 and adds 1; type2 does not contribute.
    return add(max(type1.getLatency()), 1) ;
  }

  @Override
public String toString() {
    // numBanks and gateCount are printed through their getters, and the cached hash and
    // dynamic-power references are printed as well.
    return "MM_1R8M_M81(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n="
            + type2_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")" ;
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
