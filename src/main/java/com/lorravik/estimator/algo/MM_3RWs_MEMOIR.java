/*
 * Presents a wrapped MM_3RWs_ABSTRACT under the algorithm name 3RWs_MEMOIR and forwards every
 * figure to it. Types, dynamic power, bank count, gate count and latency all come from
 * actualMacro, and getActualAlgo returns the wrapped macro's algorithm name, so reports can show
 * both names. Lombok equality looks only at actualMacro and ignores the superclass's frequency,
 * words and bits.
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

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 3RWs_MEMOIR macro that delegates its figures to the wrapped actual macro.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_3RWs_MEMOIR extends MM_3RWs_ABSTRACT implements MacroLike {

    /**
     * Target of every delegated call; must not be null.
     */
    final private MM_3RWs_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Includes the wrapped macro's references, so a reset before reporting also reaches them.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_3RWs_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
            MM_3RWs_ABSTRACT actualMacro) {
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo() {
        // The wrapped macro's own name, distinct from the 3RWs_MEMOIR label below.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "3RWs_MEMOIR";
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
