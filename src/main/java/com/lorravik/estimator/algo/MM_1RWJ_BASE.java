/*
 * Wraps another 1RWJ macro, actualMacro, and forwards its types, dynamic power, bank count, gate
 * count and non-flopped latency. It reports "1RWJ_BASE" as its own algorithm and the wrapped
 * macro's name as the actual algorithm.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1RWJ_BASE extends MM_1RWJ_ABSTRACT implements MacroLike {
    /**
     * All the delegated values come from here, and Lombok's generated equality and hash use only
     * this field, not superclass state.
     */
    private final MM_1RWJ_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>>
                ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Adds the wrapped macro's references to this object's own, so resetting before reporting
        // clears the wrapped macro's caches too.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1RWJ_BASE(
            final AlgoRunner ar,
            final AlgoContext ax,
            final Frequency frequency,
            final Words words,
            final Bits bits,
            final MM_1RWJ_ABSTRACT actualMacro) {
        // Frequency, words and bits are stored by the superclass, but types and power come from
        // actualMacro.
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo() {
        // Gives the wrapped macro's algorithm name, which differs from this class's fixed
        // "1RWJ_BASE".
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1RWJ_BASE";
    }

    @Override
    public NumBanks getNumBanks() {
        return actualMacro.getNumBanks();
    }

    @Override
    public Double getGateCount() {
        return actualMacro.getGateCount();
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Latency is taken unchanged from the wrapped macro.
        return actualMacro.getNonFloppedLatency();
    }
}
