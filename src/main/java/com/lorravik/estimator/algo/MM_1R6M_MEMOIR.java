/*
 * Wraps another MM_1R6M_ABSTRACT macro and passes types, dynamic power, bank count, gate count and
 * latency straight through to it. It reports its own algo name and gives the wrapped macro's name
 * as the actual algo.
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
 * Lombok builds equals and hashCode from actualMacro alone and skips the parent's state, so two
 * wrappers are equal exactly when their wrapped macros are equal.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1R6M_MEMOIR extends MM_1R6M_ABSTRACT implements MacroLike {
    private final MM_1R6M_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // The parent's references come first, followed by the wrapped macro's, so values cached
        // inside the delegate are listed as well.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R6M_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words,
            Bits bits, MM_1R6M_ABSTRACT actualMacro) {
        // Frequency, words and bits go to the parent; nothing here checks that they match the
        // wrapped macro's.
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
        // This calls getAlgo rather than getActualAlgo, so wrapping another wrapper yields that
        // wrapper's name, not the innermost macro's.
        return this.actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1R6M_MEMOIR";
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
