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
 * Wrapper that reports its own algo name but delegates every computed value to the wrapped macro;
 * equality ignores superclass state.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_3Ror1W_MEMOIR extends MM_3Ror1W_ABSTRACT implements MacroLike {

    private final MM_3Ror1W_ABSTRACT actualMacro;
    
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Includes the wrapped macro's cached references so they are cleared before reporting as
        // well.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_3Ror1W_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
    MM_3Ror1W_ABSTRACT actualMacro)
    {
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }
    
    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return this.actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return this.actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo() {
        // Gives the wrapped macro's algo name rather than this wrapper's.
        return this.actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "3Ror1W_MEMOIR";
    }

    @Override
    public NumBanks getNumBanks() {
        return this.actualMacro.getNumBanks();
    }

    @Override
    public Double getGateCount() {
        return this.actualMacro.getGateCount();
    }

    @Override
    public Latency getNonFloppedLatency() {
        return this.actualMacro.getNonFloppedLatency();
    }
}
