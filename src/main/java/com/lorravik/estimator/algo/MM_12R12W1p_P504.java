/*
 * Models one macro built from a single inner macro array, held with its count under the key
 * "type1", and answers the estimator's queries from that array. Equality and hashing look only at
 * that one-entry map, so the other constructor values do not affect either. Dynamic power is
 * computed on the first call from the array's read and write breakups and cached in an atomic
 * reference. That reference is appended to the superclass's list in
 * allRefsToCleanupBeforeReporting. Latency is the largest latency the array reports.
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

public class MM_12R12W1p_P504 extends MM_12R12W1p_ABSTRACT
        implements MacroLike {

    /**
     * Inner macro array that every power and latency figure is taken from; it is also stored in
     * _types, so it takes part in equality and hashing.
     */
    private final MacroArray<MacroLike> type1;

    /**
     * Count paired with type1 in _types; in this class only equality, hashing and toString read
     * it.
     */
    private final int type1_n;
    

    public static final Roles type1_roles = new Roles("BASE");
    

    private final BankCount n;

    private final WordsArray ws;

    private final Bits bP;

    private final Words wP;

    private final NumBanks numBanks;

    private final Double gateCount;

    /**
     * One-entry map keyed "type1", built in the constructor. types() returns this same map object,
     * so equality and hashing see any change made through it.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Filled on the first hashCode() call and never cleared by this class.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    /**
     * Holds the result of getMacroDynamicPower(); empty until that method first runs.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    /**
     * getAlgo and getActualAlgo return the same name because this class computes its own figures
     * instead of forwarding to a wrapped macro.
     */
    @Override
    public String getAlgo() {
        return "12R12W1p_P504";
    }

    @Override
    public String getActualAlgo() {
        return "12R12W1p_P504";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Starts from the superclass's references and appends the dynamic-power cache to them.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // Two threads may both find the cache empty; each computes the same value from _types and
        // stores it, so the result does not change.
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_12R12W1p_P504 other = (MM_12R12W1p_P504) obj;
        // Only _types is compared; the fields n, ws, bP, wP, numBanks, gateCount and the
        // superclass's values play no part.
        return _types.equals(other._types);
    }

    public MM_12R12W1p_P504(
            AlgoRunner _ar, AlgoContext _ax,
            Frequency f, Words w, Bits b, 
            BankCount n, WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount,
            MacroArray<MacroLike> type1, int type1_n) {
        // The superclass receives frequency, words and bits; the remaining arguments are kept for
        // the getters and toString.
        super(_ar, _ax, f, w, b);
        this.type1 = type1; this.type1_n = type1_n;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // Built after the fields are set, so the map holds the same type1 and type1_n just stored.
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // A NOOP entry comes first from the cell-count breakup. Totals for each port combination
        // follow, built from one read breakup and one write breakup of type1. A final pass fills
        // any capability still lacking a total.
        MacroDynamicPower mdyn = _dpRef.get();
        if(mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // RB and WB are fetched once and reused. Each combination scales WB by its write count
            // and adds RB when a read is present: for example, 1R3W is RB plus 3 × WB, and 4W is 4
            // × WB.
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, WB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3, WB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(RB, AlgoUtils.mult(3, WB, _c), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4, WB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(RB, AlgoUtils.mult(4, WB, _c), _c));

            // Derive missing totals from the read and write parts
            for(PortCapability pc : mdyn.portCapSet()) {
              if(mdyn.getForTotal(pc) == null) {
                DynamicPowerBreakup r = mdyn.getForRead(pc);
                DynamicPowerBreakup w = mdyn.getForWrite(pc);
                // With only a read part or only a write part, that part becomes the total; with
                // both, their sum; with neither, the total is null.
                mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r: r.add(w, _c)));
              } 
            }
            // The result is cached only after every entry is added, so a later call never sees a
            // partly built result.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

        @Override
        public Latency 
  getNonFloppedLatency() {
    // The macro's latency is the largest of the latencies that type1 reports.
    return AlgoUtils.max(type1.getLatency());
  }

      @Override
    public String toString() {
        // numBanks and gateCount are read through their getters, so the output reflects any
        // subclass override of them.
        return "MM_12R12W1p_P504(" +
            "type1=" + type1 +
            ", type1_n=" + type1_n +
            

            ", n=" + n +
            ", ws=" + ws +
            ", bP=" + bP +
            ", wP=" + wP +
            ", numBanks=" + getNumBanks() +
            ", gateCount=" + getGateCount() +

            ", _types=" + _types +
            ", _hashCodeRef=" + _hashCodeRef +
            ", _dpRef=" + _dpRef + ")";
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
