/*
 * Wraps another 1R6Wt macro and forwards nearly every query to it, so the wrapped macro's types,
 * dynamic power, bank count, gate count and latency are reported under a fixed wrapper name. Only
 * getAlgo answers from this class itself, while getActualAlgo returns the wrapped macro's own
 * algorithm name, so callers can read both. The list of references to clean up before reporting
 * joins this object's list with the wrapped macro's.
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

@lombok.ToString
@lombok.EqualsAndHashCode(callSuper = false)
public class MM_1R6Wt_MEMOIR extends MM_1R6Wt_ABSTRACT implements MacroLike {
    /**
     * Set once in the constructor; every delegating method below reads it, so a null value
     * surfaces on the first query rather than at construction.
     */
    private final MM_1R6Wt_ABSTRACT actualMacro;
    
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // The parent's references come first, then the wrapped macro's are appended, so both sets
        // are covered by a single pass.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R6Wt_MEMOIR(AlgoRunner ar,
                           AlgoContext ax,
                           Frequency frequency,
                           Words words,
                           Bits bits,
                           MM_1R6Wt_ABSTRACT actualMacro)
    {
        // The parent attaches the fixed 1R6Wt capability to these sizes; the wrapped macro keeps
        // whatever sizes it was built with.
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
        return actualMacro.getAlgo();
    }

    /**
     * This is the one answer not taken from the wrapped macro.
     */
    @Override
    public String getAlgo() {
        return "1R6Wt_MEMOIR";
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
