/*
 * Wraps a concrete 3R1W implementation passed in at construction and forwards types, dynamic
 * power, bank count, gate count, non-flopped latency and its algo name to it, while getAlgo always
 * reports the fixed generic name "3R1W". Only frequency, words and bits go to the shared base
 * constructor; every figure reported comes from the wrapped macro.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroDynamicPower;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.Words;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.lorravik.common.util.Utils.newArrList;

/**
 * Generic 3R1W macro that delegates everything except its algo name to the chosen implementation.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_3R1W
        extends MM_3R1W_ABSTRACT
        implements MacroLike {

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Returns the base class's references followed by the delegate's, so one list covers the
        // cached state of both objects.
        final List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    /**
     * The delegate; since callSuper is false and this is the only instance field, Lombok's equals
     * and hashCode make two wrappers equal exactly when their delegates are equal.
     */
    @NonNull
    private final MM_3R1W_ABSTRACT actualMacro;

    public MM_3R1W(AlgoRunner ar, AlgoContext ax, Frequency _frequency, Words _words, Bits _bits, MM_3R1W_ABSTRACT actualMacro) {
        super(ar, ax, _frequency, _words, _bits);
        this.actualMacro = actualMacro;
    }

    @NonNull
    @Override
    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return actualMacro.types();
    }

    @NonNull
    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return actualMacro.getMacroDynamicPower();
    }

    @NonNull
    @Override
    public String getActualAlgo() {
        // Exposes the chosen implementation's name, unlike getAlgo, which keeps the generic one.
        return actualMacro.getAlgo();
    }

    @NonNull
    @Override
    public String getAlgo() {
        return "3R1W";
    }

    @NonNull
    @Override
    public NumBanks getNumBanks() {
        return actualMacro.getNumBanks();
    }

    @NonNull
    @Override
    public Double getGateCount() {
        return actualMacro.getGateCount();
    }

    @NonNull
    @Override
    public Latency getNonFloppedLatency() {
        return actualMacro.getNonFloppedLatency();
    }
}
