/*
 * Models a two-port macro built from one library macro used type1_n times, passing that macro's
 * per-port dynamic power and latency straight through. The constructor records the component and
 * its count in an insertion-ordered types map. That map alone drives equality and the cached hash
 * code. Dynamic power is assembled lazily on first request from the cell-count breakup and stored
 * in an atomic cache. That cache is appended to the superclass's cleanup list so it is handled
 * along with the inherited references.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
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
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
A 2RW macro backed by a single library macro
*/
@ToString
public class MM_2RW_LIB extends MM_2RW_ABSTRACT implements MacroLike {

    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    private final NumBanks numBanks;
    private final Double gateCount;

    @Override
    public NumBanks getNumBanks() {
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }

    /**
     * Insertion-ordered map from component key to (macro, count); here it holds the single entry
     * "type1".
     */
    private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
    @Override
    public LinkedHashMap<String, Utils.Pair<Object,Integer>> types() {
        return _types;
    }

    @Override
    public String getActualAlgo() { return "2RW_LIB"; }

    @Override
    public String getAlgo() { return "2RW_LIB"; }

    /**
     * Null until hashCode first runs, then holds the value it computed.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    /**
     * Hashes only _types, so it agrees with equals; the value is computed once and reused, so
     * later changes to the map would not be reflected in it.
     */
    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();

        if ( hashCode == null ) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }

        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        // Exact class match rather than instanceof, so an instance of a subclass never equals an
        // MM_2RW_LIB.
        if ( getClass() != obj.getClass() ) {
            return false;
        }
        MM_2RW_LIB other = (MM_2RW_LIB) obj;
        // Frequency, words, bits, bank count and gate count are not compared; two instances
        // holding an equal library macro with the same count are equal.
        return _types.equals(other._types);
    }

    public MM_2RW_LIB(AlgoRunner _ar, AlgoContext _ax,
                      Frequency f, Words w, Bits b,
                      NumBanks numBanks,
                      Double gateCount,
                      MacroLike type1, int type1_n
            ) {
        super(_ar, _ax, f, w, b);

        this.type1 = type1;
        this.type1_n = type1_n;

        this.numBanks = numBanks;
        this.gateCount = gateCount;

        {
            this._types = Utils.newLinkedHashMap();
            _types.put("type1",new Utils.Pair<>(type1, type1_n));
        }

    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Extends the superclass's list with this class's dynamic-power cache.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Returns the cached result when present; otherwise builds it once and stores it for later
        // calls.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // Each capability's total comes from the library macro's entry for the same
            // capability, so the 2R total here is what AlgoUtils.dpb gives for the library macro's
            // 2R entry with the cell counts in _c.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"),  AlgoUtils.dpb(type1,"1R",_c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),  AlgoUtils.dpb(type1,"1W",_c));

            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),AlgoUtils.dpb(type1,"1R1W",_c));

            mdyn = mdyn.addForTotal(PortCapability.portCap("2R"),  AlgoUtils.dpb(type1,"2R",_c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),  AlgoUtils.dpb(type1,"2W",_c));

            // fill in missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // Only capabilities still lacking a total are filled: read plus write when both
                // exist, otherwise whichever one is present.
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc),
                                        w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w,_c)));
                }
            }


            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // No stages are added on top of the library macro's own latency.
        return type1.getLatency();
    }


}
