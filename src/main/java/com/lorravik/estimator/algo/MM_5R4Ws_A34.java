/*
 * Models a 5R4Ws macro built from two arrays of component macros, each paired with a count, and
 * stores sizing values along with bank and gate counts that the caller has already computed. The
 * two arrays and their counts go into an ordered map. That map is both the user-visible component
 * list and the only input to equality and hashing. Dynamic power is built lazily from the
 * cell-count breakup and cached in an atomic reference, and that reference is listed for cleanup
 * before reporting.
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

import lombok.ToString;

/**
 * 5R4Ws macro built from two arrays of component macros.
 *
 */
@ToString
public class MM_5R4Ws_A34 extends MM_5R4Ws_ABSTRACT implements MacroLike {




  /**
   * First component array and its count; both go into _types under the key "type1", and only this
   * array's latency sets getNonFloppedLatency.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");

  private final MacroArray<MacroLike> type2;
  private final int type2_n;
  public static final Roles type2_roles = new Roles("BASE");
  
  

  private final BankCount n;

  private final Bits bP;

  private final WordsArray ws;

  private final Frequency fP;

  private final Bits bPP;

  private final Bits bPPP;

  /**
   * Returned exactly as given; this class does not derive bank or gate counts from the sizing
   * values above.
   */
  private final NumBanks numBanks;

  private final Double gateCount;

  
  
  /**
   * Insertion-ordered, so "type1" always comes before "type2" when the components are listed.
   */
  private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types; //user viewable components

  
  
  /**
   * Holds the hash of _types after the first call; this assumes _types does not change later,
   * because a later change would leave the cached value out of date.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  
  @Override
  public String getAlgo() {
    return "5R4Ws_A34";
  }
  

  @Override
  public String getActualAlgo() {
    return "5R4Ws_A34";
  }
  



  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    // Two threads may both see null and compute the hash, but both store the same value, so the
    // race only repeats work.
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Requires an exact class match rather than instanceof, so a subclass instance never equals
    // this one; frequency, words and bits are ignored, so two macros with the same components are
    // equal whatever their sizing.
    if (getClass() != obj.getClass()) return false;
    MM_5R4Ws_A34 other = (MM_5R4Ws_A34) obj;
    return _types.equals(other._types);
  }




  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Adds the dynamic-power cache so the cleanup before reporting can reach it along with the
    // superclass refs.
    ret.add(_dpRef);
    return ret;
  }


  public MM_5R4Ws_A34(final AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b,
            BankCount n, Bits bP, WordsArray ws, Frequency fP, Bits bPP, Bits bPPP,
            final NumBanks numBanks, final Double gateCount,
            MacroArray<MacroLike> type1, int type1_n,
            MacroArray<MacroLike> type2, int type2_n)
  {
    super(_ar, _ax, f, w, b);
    this.type1 = type1; this.type1_n = type1_n;
    this.type2 = type2; this.type2_n = type2_n;

    this.n = n; this.bP = bP; this.ws = ws; this.fP = fP; this.bPP = bPP; this.bPPP= bPPP;

    this.numBanks = numBanks;
    this.gateCount = gateCount;
    
    // Keys are fixed strings, so the same MacroArray placed in both slots still gives two entries.
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
  }
  
  @Override
  public LinkedHashMap<String, Utils.Pair<Object,Integer>> types() {
    return _types;
  }





  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    // Built only when nothing is cached; the result stays in _dpRef until that reference is
    // cleared.
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      // The whole cell-count breakup is booked as the total under the NOOP capability.
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // For each capability without a total, the total becomes the read power alone, the write
      // power alone, or read plus write combined using the cell counts; if both are null, the
      // total is null.
      for (PortCapability pc : mdyn.portCapSet()) if (mdyn.getForTotal(pc) == null) {
        DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
        mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w,_c));
      }
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public NumBanks getNumBanks() {
    return numBanks;
  }


  @Override
  public Latency getNonFloppedLatency() {
    // Takes the maximum over the type1 array only; type2 does not contribute.
    return AlgoUtils.max(type1.getLatency());
  }

  @Override
  public Double getGateCount() {
    return gateCount;
  }






}
