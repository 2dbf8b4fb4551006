/*
 * Wraps another 1R4Ws macro and answers under the algo name 1R4Ws. Types, dynamic power, bank
 * count, gate count and non-flopped latency all come from the wrapped macro. getActualAlgo reports
 * the wrapped macro's algo name. The cleanup list joins this object's references with the wrapped
 * macro's. The generated equals and hashCode use only actualMacro.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import static com.lorravik.common.util.Utils.newArrList;

@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1R4Ws extends MM_1R4Ws_ABSTRACT implements MacroLike {
    @NonNull
    private final MM_1R4Ws_ABSTRACT actualMacro;

    /**
     * The wrapped macro keeps its own references, so they are added after this object's own,
     * letting cleanup reach both layers.
     */
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R4Ws(AlgoRunner ar, AlgoContext ax, final Frequency frequency, final Words words, final Bits bits, final MM_1R4Ws_ABSTRACT actualMacro) {
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return actualMacro.getMacroDynamicPower();
    }

    /**
     * Reports the algo name of the wrapped macro, not this wrapper's 1R4Ws.
     */
    @Override
    public String getActualAlgo() {
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1R4Ws";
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
