/*
 * Models the dynamic power and latency of a macro built from a single sub-macro kind, type1, used
 * type1_n times. Dynamic power is computed once per instance from type1's per-port read and write
 * breakups and kept in _dpRef, and the hash is likewise kept in _hashCodeRef. Both equals and
 * hashCode depend on _types alone, which the constructor fills with the one type1 entry.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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

public class MM_2RWs_S500 extends MM_2RWs_ABSTRACT implements MacroLike {

    private final MacroLike type1;
    private final int type1_n;

    public static final Roles type1_roles = new Roles("BASE");

    private final BankCount n;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;

    /**
     * Maps a key to a sub-macro and its instance count. Its only entry is "type1", and it is the
     * sole basis of equals and hashCode, so two instances that differ only in n, wP, numBanks or
     * gateCount compare equal.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Lazily filled caches, where a null value means the value has not been computed yet.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

    @Override
    public String getAlgo() {
        return "2RWs_S500";
    }

    @Override
    public String getActualAlgo() {
        return "2RWs_S500";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Adds _dpRef to the list built from the parent's references, so the cached dynamic power
        // is among the references handed back for clearing before reporting.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        // The first call computes the hash from _types and stores it, and later calls return the
        // stored value.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance is never equal to this one.
        if (getClass() != obj.getClass())
            return false;
        MM_2RWs_S500 other = (MM_2RWs_S500) obj;
        return _types.equals(other._types);
    }

    public MM_2RWs_S500(AlgoRunner _ar, AlgoContext _ax,
            Frequency f, Words w, Bits b, BankCount n, Words wP,
            NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return this._types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Computed on the first call and reused after that. Each addForRead or addForWrite result
        // is assigned back to mdyn, so the chain keeps whatever object those calls return.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"),
                    new DynamicPowerBreakup(_c));

            // A single read and a single write each cost one type1 access of the matching kind,
            // and the unused direction is recorded as null.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"),
                    AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"),
                    null);

            mdyn = mdyn.addForRead(PortCapability.portCap("1W"),
                    null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"),
                    AlgoUtils.dpb(type1, "1W", _c));

            // The two-port cases double the single access: a 2R read is 2 × type1's 1R breakup and
            // a 2W write is 2 × its 1W breakup, with the other direction null.
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"),
                    AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"),
                    null);

            mdyn = mdyn.addForRead(PortCapability.portCap("2W"),
                    null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"),
                    AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));

            // 1R1W charges one type1 read on the read side and one type1 write on the write side,
            // so its total below becomes their sum.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"),
                    AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"),
                    AlgoUtils.dpb(type1, "1W", _c));

            // totals not set explicitly are read plus write
            for (PortCapability pc : mdyn.portCapSet()) {
                // For 1R the write side is null, so the total equals the 1R read breakup. For 1R1W
                // both sides exist, so the total is r.add(w, _c). A port with neither side set
                // gets a null total.
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,
                            r == null ? w : (w == null ? r : r.add(w, _c)));
                }
            }

            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Adds type1's latency to itself through AlgoUtils.add, giving two type1 latencies
        // combined.
        return AlgoUtils.add(type1.getLatency(), type1.getLatency());
    }

    @Override
    public String toString() {
        // AtomicReference prints its current value, so a cache that has not been computed yet
        // shows as null.
        return "MM_2RWs_S500(" +
                "type1=" + type1 + ", " +
                "type1_n=" + type1_n + ", " +
                "n=" + n + ", " +
                "wP=" + wP + ", " +
                "numBanks=" + getNumBanks() + ", " +
                "gateCount=" + getGateCount() + ", " +
                "_types=" + _types + ", " +
                "_hashCodeRef=" + _hashCodeRef + ", " +
                "_dpRef=" + _dpRef +
                ")";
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
