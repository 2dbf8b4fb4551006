/*
 * Models a 1R2W macro that wraps a single sub-macro, type1, with its count, and reports that
 * macro's own read and write costs for each port capability. getMacroDynamicPower sets a read part
 * and a write part per capability, fills in any missing totals from them, and caches the result in
 * _dpRef. allRefsToCleanupBeforeReporting lists that cache next to the parent's references.
 * Equality and hashing depend only on the one-entry _types map, and latency is type1's latency
 * unchanged.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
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

public class MM_1R2W_B785 extends MM_1R2W_ABSTRACT implements MacroLike {

    /**
     * A plain MacroLike rather than an array; as the only sub-macro, it supplies every power
     * figure and the latency.
     */
    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final Bits bP;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;

  public String getAlgo() { return "1R2W_B785"; }
  public String getActualAlgo() { return "1R2W_B785"; }



    /**
     * Filled on the first hashCode call from the single _types entry and reused after that.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
   @Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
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
      MM_1R2W_B785 other = (MM_1R2W_B785) obj;
      // Only the (type1, type1_n) pair is compared; bP, wP, numBanks, gateCount and the parent's
      // arguments are ignored.
      return _types.equals(other._types);
   }
   public MM_1R2W_B785(AlgoRunner _ar, AlgoContext _ax,
            Frequency f,
            Words w,
            Bits b,
            Bits bP,
            Words wP,
            NumBanks numBanks,
            Double gateCount,
            MacroLike type1,
            int type1_n) {
      // The parent fixes the 1R2W capability; f, w and b are passed up unchanged.
      super(_ar, _ax, f, w, b);
      this.type1 = type1;
      this.type1_n = type1_n;
      this.bP = bP;
      this.wP = wP;
      this.numBanks = numBanks;
      this.gateCount = gateCount;
      // Holds one entry, "type1", so hashCode and equals come down to that pair.
      this._types = newLinkedHashMap();
      _types.put("type1", new Pair<Object, Integer>(type1, type1_n));
   }

    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    @Override public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return _types;
    }

    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    @Override public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
           mdyn = new MacroDynamicPower();

           final CellCountBreakup _c = getCellCountBreakup();

           // The NOOP total is a breakup built from _c alone, and it is separate from the five
           // capabilities set below.
           mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

           // Each capability gets a read part and a write part, with null marking the side it
           // lacks. 2W and 1R2W take their write part from type1's own 2W figure, not from a
           // doubled 1W.
           mdyn = mdyn.addForRead(portCap("1R"), dpb(type1, "1R", _c));
           mdyn = mdyn.addForWrite(portCap("1R"), null);

           mdyn = mdyn.addForRead(portCap("1W"), null);
           mdyn = mdyn.addForWrite(portCap("1W"), dpb(type1, "1W", _c));

           mdyn = mdyn.addForRead(portCap("2W"), null);
           mdyn = mdyn.addForWrite(portCap("2W"), dpb(type1, "2W", _c));

           mdyn = mdyn.addForRead(portCap("1R1W"), dpb(type1, "1R", _c));
           mdyn = mdyn.addForWrite(portCap("1R1W"), dpb(type1, "1W", _c));

           mdyn = mdyn.addForRead(portCap("1R2W"), dpb(type1, "1R", _c));
           mdyn = mdyn.addForWrite(portCap("1R2W"), dpb(type1, "2W", _c));

           // derive any missing totals from the read and write parts
             for (PortCapability pc : mdyn.portCapSet()) {
                 // Any capability above that still lacks a total gets one here: 1R from its read
                 // part, 1W and 2W from their write parts, and 1R1W and 1R2W from the sum. With
                 // type1 1R=2 and 2W=7, the 1R2W total is 2+7 = 9. If both parts were null, a null
                 // total would be stored.
                 if (mdyn.getForTotal(pc) == null) {
                     DynamicPowerBreakup r = mdyn.getForRead(pc);
                     DynamicPowerBreakup w = mdyn.getForWrite(pc);
                     mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
                 }
             }
           // The map is cached only once it is complete, and later calls return it directly.
           _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override public Latency getNonFloppedLatency() {
        // No extra stage is added, so this is exactly type1's latency.
        return type1.getLatency();
    }

    @Override public String toString() {
        // numBanks and gateCount are read through their getters, so an override would show up in
        // this text.
        return "MM_1R2W_B785(type1=" + type1 + ", type1_n=" + type1_n + ", bP=" + bP + ", wP=" + wP + ", numBanks="
                + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
                + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
    }

    @Override public NumBanks getNumBanks() {
        return numBanks;
    }

    @Override public Double getGateCount() {
        return gateCount;
    }

}
