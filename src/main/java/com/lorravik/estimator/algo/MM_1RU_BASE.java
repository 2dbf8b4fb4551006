/*
 * Wraps another MM_1RU_ABSTRACT macro and forwards its type map, dynamic power, bank count, gate
 * count and non-flopped latency to it. getAlgo reports the fixed label "1RU_BASE", while
 * getActualAlgo reports the wrapped macro's label. Lombok builds equality and hashing from this
 * class's own field only, so two wrappers are equal when their wrapped macros are equal.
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

@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1RU_BASE extends MM_1RU_ABSTRACT implements MacroLike {

    /**
     * Set once by the constructor; if it is null, every forwarding method throws
     * NullPointerException.
     */
    private final MM_1RU_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Starts from the superclass's references and appends the wrapped macro's, so clearing the
        // list before reporting reaches both objects.
        List<AtomicReference<?>> ret = Utils.newArrList((List<? extends AtomicReference<?>>)super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1RU_BASE(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1RU_ABSTRACT actualMacro) {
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
        return "1RU_BASE";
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
