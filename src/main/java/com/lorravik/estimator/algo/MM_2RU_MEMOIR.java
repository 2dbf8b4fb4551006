/*
 * Wraps another 2RU macro under the algorithm name "2RU_MEMOIR", forwarding types, dynamic power,
 * bank count, gate count and latency to it. The wrapped macro's getAlgo is reported as the actual
 * algorithm. Two wrappers are equal exactly when their wrapped macros are equal.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;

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
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false, of ={"actualMacro"})
public class MM_2RU_MEMOIR extends MM_2RU_ABSTRACT implements MacroLike {
    
    // Target of every forwarded query; a null here would fail on the first delegated call.
    private final MM_2RU_ABSTRACT actualMacro; 
    
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Combines the superclass's references with those of the wrapped macro, so its cached
        // values appear in one list.
        List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }
    
    public MM_2RU_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_2RU_ABSTRACT actualMacro) {
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return this.actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return this.actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo() {
        // Reports the inner macro's name, e.g. "2RU_B41" when wrapping an MM_2RU_B41, while
        // getAlgo below stays fixed.
        return this.actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "2RU_MEMOIR";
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
