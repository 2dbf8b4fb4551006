/*
 * Wraps a concrete 2R1Ws macro and reports it under the name "2R1Ws_MEMOIR", sending every figure
 * query to that wrapped macro. Frequency, words and bits go to the superclass constructor
 * separately from the wrapped macro. getActualAlgo gives the wrapped macro's name, so the label
 * and the real implementation can both be shown.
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

// Delegates everything except the algo name to actualMacro.
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_2R1Ws_MEMOIR extends MM_2R1Ws_ABSTRACT implements MacroLike {
    /**
     * Lombok's equals and hashCode use only the fields of this class, so two instances are equal
     * exactly when their wrapped macros are equal.
     */
    private final MM_2R1Ws_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // The wrapped macro's references are added after the inherited ones, so clearing the list
        // also resets caches inside the wrapped macro, such as an S70's dynamic-power cache.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2R1Ws_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_2R1Ws_ABSTRACT actualMacro) {
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {return actualMacro.types();}

    @Override
    public MacroDynamicPower getMacroDynamicPower() {return actualMacro.getMacroDynamicPower();}

    /**
     * When an MM_2R1Ws_S700 is wrapped, this gives "2R1Ws_S700", unlike the fixed label below.
     */
    @Override
    public String getActualAlgo() {return actualMacro.getAlgo();}

    /**
     * This label stays the same whatever implementation actualMacro is.
     */
    @Override
    public String getAlgo() {return "2R1Ws_MEMOIR";}

    @Override
    public NumBanks getNumBanks() {return actualMacro.getNumBanks();}

    @Override
    public Double getGateCount() {return actualMacro.getGateCount();}

    @Override
    public Latency getNonFloppedLatency() {return actualMacro.getNonFloppedLatency();}
}
