/*
 * Presents an 8R20W1p-family macro under the name "8R20W1p" and delegates all computed values to a
 * wrapped macro of that family. Types, dynamic power, bank count, gate count and latency come from
 * actualMacro. getActualAlgo returns the wrapped macro's algo name. The cleanup list merges the
 * parent's references with the delegate's. Lombok builds equals, hashCode and toString from
 * actualMacro alone, because callSuper is false.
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

@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_8R20W1p extends MM_8R20W1p_ABSTRACT implements MacroLike {

    /**
     * The wrapped macro; every overridden value below is read from it.
     */
    private final MM_8R20W1p_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Appends the delegate's references, so a cleanup before reporting also clears caches
        // inside the wrapped macro.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_8R20W1p(
            AlgoRunner ar,
            AlgoContext ax,
            Frequency frequency,
            Words words,
            Bits bits,
            MM_8R20W1p_ABSTRACT actualMacro
    ) {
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
        // Reports the delegate's getAlgo, so the outer name "8R20W1p" and the actual algo can
        // differ.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "8R20W1p";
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
