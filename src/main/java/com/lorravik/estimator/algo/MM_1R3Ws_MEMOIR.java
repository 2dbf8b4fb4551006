/*
 * Wraps another 1R3Ws macro under the algorithm name "1R3Ws_MEMOIR" and forwards types, dynamic
 * power, bank count, gate count and non-flopped latency to it. getActualAlgo reports the wrapped
 * macro's own name. Lombok builds equals and hashCode from the actualMacro field only, because it
 * leaves out the superclass by default.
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

@EqualsAndHashCode
@ToString
public class MM_1R3Ws_MEMOIR extends MM_1R3Ws_ABSTRACT implements MacroLike {
    private final MM_1R3Ws_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // The cleanup list spans both layers: the inherited references, followed by every
        // reference the wrapped macro reports.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R3Ws_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R3Ws_ABSTRACT actualMacro) {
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
        // Names the concrete algorithm behind the wrapper, for example "1R3Ws_S66" when wrapping
        // an MM_1R3Ws_S66.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1R3Ws_MEMOIR";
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
