/*
 * Wraps another 1R3Ws macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it. It reports its own algorithm name, "1R3Ws", from getAlgo and the
 * wrapped macro's name through getActualAlgo. Lombok's generated equals and hashCode compare only
 * the actualMacro field, because they leave out the superclass by default.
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
public class MM_1R3Ws extends MM_1R3Ws_ABSTRACT implements MacroLike {
    private final MM_1R3Ws_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Appends the wrapped macro's references, so caches held inside actualMacro are listed
        // along with the wrapper's own.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R3Ws(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R3Ws_ABSTRACT actualMacro) {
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
        // For example, wrapping an MM_1R3Ws_S66 yields "1R3Ws_S66" here but "1R3Ws" from getAlgo.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1R3Ws";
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
