/*
 * Computes the same three-part 1R2W model as MM_1R2W_A69, with the same fields, power formulas,
 * latency rule and caching. The differences are the names it reports from getAlgo, getActualAlgo
 * and toString, and that equals accepts only this exact class. The type1 array and the type2 macro
 * are combined by maximum and type3 is added on top. Power is built lazily from the sub-macros'
 * breakups and cached in _dpRef, which is listed for cleanup. Equality and hashing rest only on
 * the (macro, count) pairs in _types.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

public class MM_1R2W_A691 extends MM_1R2W_ABSTRACT implements MacroLike {

    /**
     * Its read, write and latency figures are always weighed against type2 by maximum.
     */
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    /**
     * Static role labels that every instance shares; type3 has the single label MT.
     */
    public static final Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("BASE", "SPARE");
    private final MacroLike type3;
    private final int type3_n;
    public static final Roles type3_roles = new Roles("MT");
    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Bits p;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;

  public String getAlgo() { return "1R2W_A691"; }
  public String getActualAlgo() { return "1R2W_A691"; }



    /**
     * Holds the first hash computed from _types; later calls return it without rehashing.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
   @Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
      // Copies the parent's references and adds _dpRef, so the power cache is included in the
      // returned list.
      List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
      ret.add(_dpRef);
      return ret;
   }
   @Override public int hashCode() {
      Integer hashCode = _hashCodeRef.get();
      if (hashCode == null) {
         hashCode = _types.hashCode();
         _hashCodeRef.set(hashCode);
      }
      return hashCode;
   }
   @Override public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      MM_1R2W_A691 other = (MM_1R2W_A691) obj;
      // Compares only the three (macro, count) pairs; f, w, b and the other stored fields don't
      // matter.
      return _types.equals(other._types);
   }
   public MM_1R2W_A691(AlgoRunner _ar, AlgoContext _ax,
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
            MacroArray<MacroLike> type1,
            int type1_n,
            MacroLike type2,
            int type2_n,
            MacroLike type3,
            int type3_n) {
      // The 1R2W port capability is fixed by the parent; only f, w and b are passed up.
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
      // The map is filled once, in the order type1, type2, type3, after every field is assigned.
      this._types = newLinkedHashMap();
      _types.put("type1", new Pair<Object, Integer>(type1, type1_n));
      _types.put("type2", new Pair<Object, Integer>(type2, type2_n));
      _types.put("type3", new Pair<Object, Integer>(type3, type3_n));
   }

    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    /**
     * Returns the same map instance that equality and hashing use, not a copy.
     */
    @Override public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return _types;
    }

    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    @Override public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
           mdyn = new MacroDynamicPower();

           final CellCountBreakup _c = getCellCountBreakup();

           mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

           // RS is a type3 read and WS is three type3 writes; RB and WB are the larger of the
           // type1 and type2 read or write breakups.
           DynamicPowerBreakup RS = dpb(type3, "1R", _c);
           DynamicPowerBreakup WS = mult(3, dpb(type3, "1W", _c), _c);
           DynamicPowerBreakup RB = max(dpb(type1, "1R", _c), dpb(type2, "1R", _c));
           DynamicPowerBreakup WB = max(dpb(type1, "1W", _c), dpb(type2, "1W", _c));

           // Worked case with RS=2, RB=3, WB=4 and a type3 write of 1 (WS=3): 1R=5, 1W=6,
           // 2W=4+8+3=15, 1R1W=4+3+4=11, 1R2W=6+3+8+3=20.
           mdyn = mdyn.addForTotal(portCap("1R"), add(RS, RB, _c));
           mdyn = mdyn.addForTotal(portCap("1W"), add(RS, WB, _c));
           mdyn = mdyn.addForTotal(portCap("2W"), add(add(mult(2, RS, _c), mult(2, WB, _c), _c), WS, _c));
           mdyn = mdyn.addForTotal(portCap("1R1W"), add(add(add(RS, RS, _c), RB, _c), WB, _c));
           mdyn = mdyn.addForTotal(portCap("1R2W"), add(add(add(add(RS, RB, _c), mult(2, RS, _c), _c), mult(2, WB, _c), _c), WS, _c));

           // derive any missing totals from the read and write parts
             for (PortCapability pc : mdyn.portCapSet()) {
                 // Only capabilities still lacking a total are filled: read alone, write alone, or
                 // read plus write.
                 if (mdyn.getForTotal(pc) == null) {
                     DynamicPowerBreakup r = mdyn.getForRead(pc);
                     DynamicPowerBreakup w = mdyn.getForWrite(pc);
                     mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
                 }
             }
           // Stored after the loop, so the cache never holds a half-built map.
           _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override public Latency getNonFloppedLatency() {
        // The slower of type1 and type2, plus type3; for example 5, 2 and 1 give 6.
        return add(max(type1.getLatency(), type2.getLatency()), type3.getLatency());
    }

    @Override public String toString() {
        return "MM_1R2W_A691(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
                + ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p
                + ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
                + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
    }

    @Override public NumBanks getNumBanks() {
        return numBanks;
    }

    @Override public Double getGateCount() {
        return gateCount;
    }

}
