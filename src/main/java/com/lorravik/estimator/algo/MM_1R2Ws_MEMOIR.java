/*
 * Wraps another 1R2Ws macro, reports its own fixed algorithm name, and forwards every cost query
 * to the wrapped macro. The constructor passes frequency, words and bits to the shared parent and
 * keeps the wrapped macro. Types, dynamic power, bank count, gate count and non-flopped latency
 * all come unchanged from that macro.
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

/**
 * Equality and hashing use only this class's field, the wrapped macro, because callSuper is false,
 * so two wrappers around equal macros are equal.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1R2Ws_MEMOIR extends MM_1R2Ws_ABSTRACT
        implements MacroLike {
    /**
     * Set once in the constructor and never checked, so a null here surfaces on the first
     * forwarded call.
     */
    private final MM_1R2Ws_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        final List<AtomicReference<?>> ret = Utils.newArrList(super
                .allRefsToCleanupBeforeReporting());
        // Parent references come first, then the wrapped macro's, in a new list built on each
        // call.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R2Ws_MEMOIR(AlgoRunner ar, AlgoContext ax,
            Frequency frequency,
            Words words, Bits bits, MM_1R2Ws_ABSTRACT actualMacro) {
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

    /**
     * Uses the wrapped macro's getAlgo, so with nested wrappers only one level is unwrapped.
     */
    @Override
    public String getActualAlgo() {
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1R2Ws_MEMOIR";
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
        return actualMacro.getNonFloppedLatency();
    }
}
