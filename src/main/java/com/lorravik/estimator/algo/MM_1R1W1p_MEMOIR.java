/*
 * Wraps another 1R1W1p macro and reports it under the name 1R1W1p_MEMOIR. Types, dynamic power,
 * bank count, gate count and non-flopped latency all come straight from the wrapped macro, while
 * getActualAlgo returns the wrapped macro's own algorithm name.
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

@EqualsAndHashCode(callSuper=false)
@ToString
public class MM_1R1W1p_MEMOIR extends MM_1R1W1p_ABSTRACT implements MacroLike {
    
    private final MM_1R1W1p_ABSTRACT actualMacro;
    
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Joins the superclass refs with the wrapped macro's refs, so the list covers cached state
        // held by both objects.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    
    public MM_1R1W1p_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R1W1p_ABSTRACT actualMacro) {
        // Frequency, words and bits go to the superclass exactly as passed and are not read from
        // actualMacro, so they can differ from the wrapped macro's values if the caller passes
        // different ones.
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
    
    @Override
    public String getAlgo() {
        return "1R1W1p_MEMOIR";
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
