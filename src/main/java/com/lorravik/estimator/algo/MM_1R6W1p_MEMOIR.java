/*
 * Wraps another MM_1R6W1p_ABSTRACT macro and passes types, dynamic power, bank count, gate count
 * and latency to it unchanged. It reports "1R6W1p_MEMOIR" as its own algo and the wrapped macro's
 * algo as the actual one.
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
 * Lombok's equals and hashCode here use only actualMacro because callSuper is false, so wrappers
 * around equal macros are equal whatever their own frequency, words or bits.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1R6W1p_MEMOIR extends MM_1R6W1p_ABSTRACT implements MacroLike {
    private final MM_1R6W1p_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Starts from the parent's references and appends the wrapped macro's, so cleanup reaches
        // the delegate's cached values as well.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R6W1p_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words,
            Bits bits, MM_1R6W1p_ABSTRACT actualMacro) {
        // The parent keeps its own frequency, words and bits, and no check ties them to the
        // wrapped macro.
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return this.actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo() {
        // This uses the wrapped macro's getAlgo, so a wrapper around another wrapper reports that
        // wrapper's name rather than the innermost one.
        return this.actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1R6W1p_MEMOIR";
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
        return actualMacro.getNonFloppedLatency();
    }

}
