/*
 * Wraps another 1RU macro and reports itself under the algorithm name "1RU". It forwards types,
 * dynamic power, banks, gate count and latency to the wrapped macro, and getActualAlgo exposes the
 * wrapped macro's algorithm name. Its cleanup list combines its own superclass references with the
 * wrapped macro's, so caches held by the wrapped macro are also cleared before reporting.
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

import static com.lorravik.common.util.Utils.newArrList;

/**
 * Lombok equality covers the actualMacro field, so two wrappers are equal when their wrapped
 * macros are equal.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1RU extends MM_1RU_ABSTRACT implements MacroLike {

    /**
     * Gets the reference objects that must be cleared before reporting
     * @return a modifiable list object so subclasses can add to the list
     */
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Adds the wrapped macro's cache references, such as its power table, to this wrapper's
        // own list.
        final List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    /**
     * Must be non-null, because each delegating method calls through it without a check.
     */
    private final MM_1RU_ABSTRACT actualMacro;
    public MM_1RU(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1RU_ABSTRACT actualMacro) {
        super(ar,ax, frequency,words,bits);
        this.actualMacro = actualMacro;
    }
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return actualMacro.types();
    }
    public MacroDynamicPower getMacroDynamicPower() {
        return actualMacro.getMacroDynamicPower();
    }
    public String getActualAlgo() {
        return actualMacro.getAlgo();
    }
    public String getAlgo() {
        return "1RU";
    }
    public NumBanks getNumBanks() {
        return actualMacro.getNumBanks();
    }
    public Double getGateCount() {
        return actualMacro.getGateCount();
    }

    public Latency getNonFloppedLatency() {
        return actualMacro.getNonFloppedLatency();
    }
}
