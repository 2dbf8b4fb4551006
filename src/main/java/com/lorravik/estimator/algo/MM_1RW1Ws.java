/*
 * Wraps another 1RW1Ws macro and hands almost every query to it: types, dynamic power, bank count,
 * gate count and non-flopped latency all come from the wrapped macro. Only getAlgo answers
 * locally, with the fixed name "1RW1Ws". getActualAlgo exposes the wrapped macro's own algorithm
 * name. The superclass is built with the same runner, context, frequency, words and bits, so both
 * layers describe the same memory shape.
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
 * Lombok equality here compares only the actualMacro field and ignores superclass state, so two
 * wrappers around equal delegates are equal.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1RW1Ws extends MM_1RW1Ws_ABSTRACT implements MacroLike {
    /**
     * The delegate behind every forwarded query; the constructor does not check it, so it must be
     * non-null before any method is called.
     */
    private final MM_1RW1Ws_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Superclass references come first, then the delegate's, so clearing before reporting also
        // drops the delegate's cached values.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1RW1Ws(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1RW1Ws_ABSTRACT actualMacro) {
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
        // Yields the delegate's name, such as "1RW1Ws_S105", while getAlgo on this object still
        // returns "1RW1Ws".
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1RW1Ws";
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
