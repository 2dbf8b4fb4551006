/*
 * Wraps another 1R3W macro, answers getAlgo with its own fixed name, and forwards every cost and
 * structure query to the wrapped macro. The constructor gives frequency, words and bits to the
 * parent and keeps the wrapped macro, whose types, dynamic power, banks, gate count and
 * non-flopped latency are returned unchanged.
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
 * With callSuper false, equals and hashCode compare only the wrapped macro, ignoring parent state.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1R3W extends MM_1R3W_ABSTRACT
        implements MacroLike {
    /**
     * Assigned once by the constructor; never checked, so a null fails on the first delegated
     * call.
     */
    private final MM_1R3W_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        final List<AtomicReference<?>> ret = Utils.newArrList(super
                .allRefsToCleanupBeforeReporting());
        // Each call builds a fresh list: parent references first, then the wrapped macro's.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R3W(AlgoRunner ar, AlgoContext ax,
            Frequency frequency,
            Words words, Bits bits, MM_1R3W_ABSTRACT actualMacro) {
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
     * The wrapped macro's getAlgo, so nested wrappers are unwrapped one level only.
     */
    @Override
    public String getActualAlgo() {
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1R3W";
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
