/*
 * Wraps another 4R16W1p implementation under the algorithm name "4R16W1p_MEMOIR" and forwards
 * types, dynamic power, bank count, gate count and non-flopped latency to it. The superclass keeps
 * this wrapper's own frequency, words and bits, and getActualAlgo exposes the wrapped macro's name
 * so callers can see both.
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

/**
 * This is a wrapper macro around the actual macro chosen as an implementation of this high level
 * macro. Everything except the algo name is delegated to the actual macro.
 */
@lombok.EqualsAndHashCode(callSuper = false)
@lombok.ToString(callSuper = false)
public class MM_4R16W1p_MEMOIR extends MM_4R16W1p_ABSTRACT implements MacroLike {

    /**
     * Any 4R16W1p variant can be wrapped, including another wrapper; Lombok-generated equality and
     * hashing look only at this field.
     */
    private final MM_4R16W1p_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Joins this macro's references with the delegate's so one cleanup pass covers both levels
        // of the wrapping.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_4R16W1p_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
            MM_4R16W1p_ABSTRACT actualMacro) {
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
        // Reports the delegate's getAlgo, so a nested wrapper yields its own fixed name rather
        // than the innermost one.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "4R16W1p_MEMOIR";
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
