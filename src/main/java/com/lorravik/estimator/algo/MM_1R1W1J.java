/*
 * Wraps any MM_1R1W1J_ABSTRACT macro and shows it under the fixed algorithm name "1R1W1J",
 * forwarding types, dynamic power, bank count, gate count and non-flopped latency to actualMacro.
 * getActualAlgo returns the wrapped macro's getAlgo, so both the family label and the concrete
 * algorithm stay visible.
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
 * Lombok derives equals and hashCode from actualMacro only, because superclass fields are excluded
 * by default.
 */
@EqualsAndHashCode
@ToString
public class MM_1R1W1J extends MM_1R1W1J_ABSTRACT implements MacroLike{

    final private MM_1R1W1J_ABSTRACT actualMacro;

    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Appends actualMacro's references to the superclass's list so the wrapped macro's caches
        // come along with the wrapper's.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R1W1J (AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R1W1J_ABSTRACT actualMacro) {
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
        // Names the wrapped algorithm; the label from getAlgo never changes.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1R1W1J";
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
