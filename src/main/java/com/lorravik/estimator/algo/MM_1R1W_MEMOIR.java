/*
 * Wraps another 1R1W macro and forwards types, dynamic power, bank count, gate count and latency
 * to it, while passing its own frequency, words and bits to the base class. getAlgo reports this
 * wrapper's name, and getActualAlgo reports the wrapped macro's name.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroDynamicPower;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.Words;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Lombok equality covers only this class's field, actualMacro, and skips the base class state.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1R1W_MEMOIR extends MM_1R1W_ABSTRACT implements MacroLike {
    private final MM_1R1W_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret =
            Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Adds the wrapped macro's refs, so the cleanup list also covers its caches.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R1W_MEMOIR(AlgoRunner ar,
                          AlgoContext ax,
                          Frequency frequency,
                          Words words,
                          Bits bits,
                          MM_1R1W_ABSTRACT actualMacro) {
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() { return actualMacro.getMacroDynamicPower(); }

    /**
     * Returns the wrapped macro's getAlgo tag, not its getActualAlgo, so a nested wrapper would
     * report its own name here.
     */
    @Override
    public String getActualAlgo() { return actualMacro.getAlgo(); }

    @Override
    public String getAlgo() { return "1R1W_MEMOIR"; }

    @Override
    public NumBanks getNumBanks() { return actualMacro.getNumBanks(); }

    @Override
    public Double getGateCount() { return actualMacro.getGateCount(); }

    @Override
    public Latency getNonFloppedLatency() {
        return actualMacro.getNonFloppedLatency();
    }
}
