/*
 * Wraps another MM_1R1W1J_ABSTRACT macro under the fixed algorithm name "1R1W1J_BASE", forwarding
 * types, dynamic power, bank count, gate count and non-flopped latency to actualMacro. Because
 * actualMacro only has to be an MM_1R1W1J_ABSTRACT, it may itself be another wrapper such as
 * MM_1R1W1J, and getActualAlgo then reports that wrapper's label rather than the innermost one.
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
 * Lombok compares and hashes only actualMacro, superclass fields being excluded by default.
 */
@EqualsAndHashCode
@ToString
public class MM_1R1W1J_BASE extends MM_1R1W1J_ABSTRACT implements MacroLike{

    final private MM_1R1W1J_ABSTRACT actualMacro;

    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Brings in actualMacro's references as well, so the wrapped macro's caches are included
        // in the list.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R1W1J_BASE (AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R1W1J_ABSTRACT actualMacro) {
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
        return "1R1W1J_BASE";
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
