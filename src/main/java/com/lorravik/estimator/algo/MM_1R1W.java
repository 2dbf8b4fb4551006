/*
 * Presents any MM_1R1W_ABSTRACT macro under the fixed algorithm name "1R1W" by forwarding types,
 * dynamic power, bank count, gate count and non-flopped latency to the wrapped actualMacro.
 * getActualAlgo reports the wrapped macro's own name, so callers see both the family label and the
 * concrete algorithm behind it.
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
 * Lombok builds equals and hashCode from actualMacro alone, since superclass fields are left out
 * by default.
 */
@EqualsAndHashCode
@ToString
public class MM_1R1W extends MM_1R1W_ABSTRACT implements MacroLike{

    final private MM_1R1W_ABSTRACT actualMacro;

    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Adds the wrapped macro's references to the wrapper's own, so caches held by actualMacro
        // are reached through the wrapper too.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R1W (AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R1W_ABSTRACT actualMacro) {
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
        // Reports the wrapped macro's algorithm name, while getAlgo below stays fixed.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1R1W";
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
