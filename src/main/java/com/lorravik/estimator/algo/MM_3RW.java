/*
 * Wraps another 3RW macro and reports it under the fixed algorithm name "3RW". Queries for
 * component types, dynamic power, bank count, gate count and non-flopped latency all go straight
 * to the wrapped macro, while getActualAlgo exposes the wrapped macro's own name. The wrapper's
 * base class is built from the frequency, words and bits given to the constructor, separately from
 * the wrapped macro.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

/**
 * Lombok builds equality and hash from this class's own field only, so two wrappers are equal when
 * their wrapped macros are equal, whatever their base-class state.
 */
@lombok.EqualsAndHashCode(callSuper = false)
@lombok.ToString
public class MM_3RW extends MM_3RW_ABSTRACT implements MacroLike {
    private final MM_3RW_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // The wrapped macro's references are appended after this object's own, so both layers'
        // cached references come back in one list.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_3RW(AlgoRunner ar, AlgoContext ax, Frequency frequency,
        Words words, Bits bits, MM_3RW_ABSTRACT actualMacro) {
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override public LinkedHashMap<String,Pair<Object,Integer>> types() {
        return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo() {
        return actualMacro.getAlgo();
    }

    /**
     * This is the only value not taken from the wrapped macro; getActualAlgo gives the wrapped
     * name instead.
     */
    @Override
    public String getAlgo() {
        return "3RW";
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
