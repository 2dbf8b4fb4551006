/*
 * Wraps another 3RW macro under the fixed algorithm name "3RW_MEMOIR", passing component types,
 * dynamic power, bank count, gate count and non-flopped latency through from it unchanged.
 * getActualAlgo returns the wrapped macro's getAlgo, so a report can show both this tag and the
 * implementation chosen beneath it. Apart from the name string, its behaviour matches the "3RW"
 * wrapper.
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
 * Lombok derives equality and hash from the single field actualMacro, so base-class state does not
 * affect comparison.
 */
@lombok.EqualsAndHashCode(callSuper = false)
@lombok.ToString
public class MM_3RW_MEMOIR extends MM_3RW_ABSTRACT implements MacroLike {
    private final MM_3RW_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // This object's references come first, followed by the wrapped macro's, giving both
        // layers' cached references in one list.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_3RW_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency,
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
     * This tag is fixed; every cost figure comes from actualMacro.
     */
    @Override
    public String getAlgo() {
        return "3RW_MEMOIR";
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
