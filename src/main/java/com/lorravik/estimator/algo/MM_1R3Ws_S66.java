/*
 * Models a 1R3Ws macro built from one component macro, type1, with a count, whose bank count and
 * gate count are given directly rather than derived. getMacroDynamicPower sets a read part and a
 * write part for each port capability from type1's figures and derives each missing total from
 * those parts. It caches the result in _dpRef, which allRefsToCleanupBeforeReporting appends to
 * the parent's references. Latency is type1's own, and equals and hashCode depend only on the
 * single-entry _types map.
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

public class MM_1R3Ws_S66 extends MM_1R3Ws_ABSTRACT implements MacroLike {
    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final BankCount n;
    private final Words wP;
    private final NumBanks numBanks;
    /**
     * Supplied by the caller and returned unchanged by getGateCount; it plays no part in equality.
     */
    private final Double gateCount ;
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "1R3Ws_S66";
    }
    @Override
    public String getActualAlgo() { return "1R3Ws_S66"; }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    // The hash depends only on the component types, so it is computed once and cached.
    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1R3Ws_S66 other = (MM_1R3Ws_S66) obj;
        // Frequency, words, bits, n, wP, numBanks and gateCount are ignored, so two instances with
        // the same type1 and count are equal.
        return _types.equals(other._types);
    }

    public MM_1R3Ws_S66(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Words wP,
            NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            // NOOP gets a total built from the cell count alone; every other capability receives
            // only read and write parts here.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
            // A null part marks a side with no activity: 1R has no write, and the pure write
            // capabilities have no read.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
            // Two writes use type1's own 2W figure rather than doubling its 1W figure.
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
            // Three writes are split into one 2W access plus one 1W access of type1.
            mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "1W", _c), _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", _c));
            // 1R2W charges the 1W figure twice, whereas 1R3W below charges 1W plus 2W.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type1, "2W", _c), _c));
            // Each capability without a total gets one from its parts. This means 1R ends up with
            // its read alone, 2W with its write alone, and 1R1W with the sum of type1's 1R read
            // and 1W write.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
                }
            }
            // The result is stored only once every total exists, so later calls return the
            // finished object without rebuilding it.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // With a single component, non-flopped latency is type1's latency unchanged.
        return type1.getLatency();
    }

    @Override
    public String toString() {
        return "MM_1R3Ws_S66(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", wP=" + wP + ", numBanks="
                + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
                + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
    }

    /**
     * Returns the constructor-supplied value, not one derived from type1 or n.
     */
    @Override
    public NumBanks getNumBanks() {
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }
}
