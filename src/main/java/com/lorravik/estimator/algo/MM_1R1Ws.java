/*
 * Wraps another 1R1Ws macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it. It reports 1R1Ws as its own algorithm and the wrapped macro's
 * getAlgo() as the actual one. The Lombok-generated equality looks only at the wrapped macro, not
 * at superclass state. The cleanup list joins this object's superclass references with the wrapped
 * macro's, so caches inside the wrapped macro are reached through the wrapper.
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

@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1R1Ws extends MM_1R1Ws_ABSTRACT implements MacroLike {

    /**
     * Not checked in the constructor; every forwarding method dereferences it.
     */
    private final MM_1R1Ws_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R1Ws(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R1Ws_ABSTRACT actualMacro) {
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return this.actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return this.actualMacro.getMacroDynamicPower();
    }

    /**
     * Uses the wrapped macro's getAlgo(), not its getActualAlgo(), so only one level of wrapping
     * is looked through.
     */
    @Override
    public String getActualAlgo() {
        return this.actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1R1Ws";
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
        return this.actualMacro.getNonFloppedLatency();
    }
}
