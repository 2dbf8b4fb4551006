/*
 * Wraps another two-port macro and forwards every query about components, dynamic power, banks,
 * gate count and latency to it. It reports its own algorithm name, while getActualAlgo gives the
 * wrapped macro's name. Equality and hashing come from Lombok over this class's own field, so two
 * wrappers are equal when their wrapped macros are equal.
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
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * callSuper = false leaves whatever the superclass stores, such as the frequency, words and bits
 * passed to it, out of equals and hashCode.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_2RW_MEMOIR extends MM_2RW_ABSTRACT implements MacroLike {

    private final MM_2RW_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Appends the wrapped macro's references, so its caches are covered whenever this
        // wrapper's list is processed.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2RW_MEMOIR(AlgoRunner ar, AlgoContext ax,
                         Frequency frequency, Words words, Bits bits,
                         MM_2RW_ABSTRACT actualMacro
            ) {
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object,Integer>> types() {
        return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo() {
        // Uses the wrapped macro's getAlgo, so a wrapper around another wrapper reports
        // "2RW_MEMOIR" rather than the innermost name.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "2RW_MEMOIR";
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
