/*
 * Models a 1R1W macro as a single library sub-macro, type1, whose breakups and latency pass
 * straight through. Each port capability's dynamic power is type1's breakup for the same port
 * name, computed once and cached in _dpRef. The bank count and gate count are stored as given and
 * exposed through getters. Equality and hashing depend only on the one-entry slot map.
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
import lombok.Getter;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Two instances are equal when their type1 macro and count match, regardless of frequency, size,
 * banks or gate count.
 */
@ToString
public class MM_1R1W_LIB extends MM_1R1W_ABSTRACT implements MacroLike {
    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    @Getter
    private final NumBanks numBanks;
    /**
     * The gate count is held as passed to the constructor, so it may be null.
     */
    @Getter
    private final Double gateCount;

    /**
     * Holds a single entry, type1, with its count.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "1R1W_LIB";
    }

    @Override
    public String getActualAlgo() {
        return "1R1W_LIB";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Adds the power cache to the parent's cleanup list; the hash cache is left out.
        List<AtomicReference<?>> ret =
            Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // The map's hash is computed lazily and then reused.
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
        // Requires an exact class match, so subclass instances are never equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1R1W_LIB other = (MM_1R1W_LIB) obj;
        return _types.equals(other._types);
    }

    public MM_1R1W_LIB(AlgoRunner _ar,
                                 AlgoContext _ax,
                                 Frequency f,
                                 Words w,
                                 Bits b,
                                 NumBanks numBanks,
                                 Double gateCount,
                                 MacroLike type1, int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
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
            // The NOOP breakup comes from this macro's cell counts alone.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // Each port name maps one-to-one to type1's breakup for the same name, with no scaling
            // or combining.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R1W", _c));

            // Fills any capability without a total from its read and write breakups summed, or
            // from the one that exists.
            for (PortCapability pc: mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null? w : (w == null? r : r.add(w, _c)));
                }
            }

            // Stored only after the loop, so later calls get the completed table.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // No extra stages are added, so the latency equals type1's.
        return type1.getLatency();
    }
}
