/*
 * Models a macro whose accesses combine a type3 sub-macro with two alternatives, the type1 array
 * and the type2 macro, and derives dynamic power for each port capability and latency from them.
 * The constructor stores the three sub-macros with their counts in an ordered _types map, which
 * alone drives equality and the cached hash code. getMacroDynamicPower takes the larger of type1's
 * and type2's read and write power and adds type3's read power to every access and type3's write
 * power to writes. It then scales and sums these into totals up to 1R3W and caches the result in
 * _dpRef. Latency follows the same shape: type3's latency plus the larger of type1's and type2's.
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

public class MM_1R3W_1p_MT extends MM_1R3W_ABSTRACT implements MacroLike {
  @Override
  public String getAlgo()
  {
    return "1R3W_1p_MT";
  }

  @Override
  public String getActualAlgo()
  {
    return "1R3W_1p_MT";
  }


  /**
   * type1 and type2 are BASE-role slots combined through AlgoUtils.max in both power and latency,
   * while type3, tagged UNDEFINED, is added to every access.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");
  private final MacroLike type2;
  private final int type2_n;
  public static final Roles type2_roles = new Roles("BASE");
  private final MacroLike type3;
  private final int type3_n;
  public static final Roles type3_roles = new Roles("UNDEFINED");

  /**
   * n, ws, bP, p and wP are only stored and printed by this class; none of them enters its power
   * or latency calculation.
   */
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Bits p;
  private final Words wP;

  private final NumBanks numBanks;

  /**
   * Maps slot name to (sub-macro, count) for all three slots; it is the only state used by equals
   * and hashCode.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    // Adds _dpRef to the superclass references; once it holds null, getMacroDynamicPower rebuilds
    // the result on its next call.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  @Override
  public int hashCode()
  {
    // Lazily caches _types.hashCode(); concurrent first calls may both compute it but store the
    // same value.
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    MM_1R3W_1p_MT other = (MM_1R3W_1p_MT) obj;
    // Only _types decides equality, so instances whose three sub-macros and counts match are equal
    // regardless of n, ws, bP, p, wP or numBanks.
    return this._types.equals(other._types);
  }

  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  public MM_1R3W_1p_MT(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP, NumBanks numBanks, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n)
  {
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

    // Entries go in type1, type2, type3 order, which LinkedHashMap keeps for printing; map
    // equality and hashing do not depend on that order.
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
    _types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
    return _types;
  }

  @SuppressWarnings("unchecked")
  @Override
  public MacroDynamicPower getMacroDynamicPower()
  {
    // The cached result is returned if present; otherwise it is fully built before being stored in
    // _dpRef.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();

      CellCountBreakup _c = getCellCountBreakup();

      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // leaf values
      DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
      DynamicPowerBreakup WS = AlgoUtils.dpb(type3, "1W", _c);
      DynamicPowerBreakup RB = AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
      DynamicPowerBreakup WB = AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));
      
      // BASE
      DynamicPowerBreakup t1R = AlgoUtils.add(RS, RB, _c);
      DynamicPowerBreakup t1W = AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c);

      // BASE
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), t1R);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), t1W);
      // Multi-write capabilities scale the single-write cost, giving 12 for 2W and 18 for 3W with
      // the numbers above.
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, t1W, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3, t1W, _c));

      // derived
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(t1R, t1W, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(t1R, AlgoUtils.mult(2, t1W, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(t1R, AlgoUtils.mult(3, t1W, _c), _c));

      // Capabilities present without a total take the read part, the write part, or their sum when
      // both exist; with neither, the total stays null.
      for (PortCapability pc: mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null) ? r : r.add(w, _c));
        }
      }

      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency()
  {
    // type3 is added in series to the larger of the two alternatives: with type3 at 1 and type1
    // and type2 at 2 and 3, the result is 4.
    return AlgoUtils.add(type3.getLatency(), AlgoUtils.max(type1.getLatency(), type2.getLatency()));
  }

  @Override
  public String toString()
  {
    // Prints the AtomicReference holders themselves and reads numBanks through getNumBanks so an
    // override shows its value.
    return "MM_1R3W_1p_MT(type1=" + this.type1 + 
      ", type1_n=" + this.type1_n + 
      ", type2=" + this.type2 + 
      ", type2_n=" + this.type2_n + 
      ", type3=" + this.type3 + 
      ", type3_n=" + this.type3_n + 
      ", n=" + this.n + 
      ", ws=" + this.ws + 
      ", bP=" + this.bP + 
      ", p=" + this.p + 
      ", wP=" + this.wP + 
      ", numBanks=" + getNumBanks() +
      ", _types=" + this._types + 
      ", _hashCodeRef=" + this._hashCodeRef + 
      ", _dpRef=" + this._dpRef + 
      ")";
  }

  @Override
  public NumBanks getNumBanks() {
    return numBanks;
  }
}
