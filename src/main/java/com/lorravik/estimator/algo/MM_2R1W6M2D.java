/*
 * Presents a chosen 2R1W6M2D implementation under the fixed algorithm name "2R1W6M2D". It holds
 * that implementation in actualMacro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it. getActualAlgo reports the held macro's own name, so callers can tell
 * which implementation sits behind the wrapper.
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

/**
 * Wraps the chosen algorithm implementation and delegates to it
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_2R1W6M2D extends MM_2R1W6M2D_ABSTRACT implements MacroLike {
    /**
     * The delegate that every forwarding method calls. It is not null-checked, so a null delegate
     * fails on first use. Lombok's equals and hashCode here cover only this field, because
     * callSuper is false.
     */
    private final MM_2R1W6M2D_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // The parent's references come first, then the delegate's, so caches inside the delegate,
        // such as the M63 power table, are collected along with the wrapper's.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2R1W6M2D(
            final AlgoRunner ar,
            final AlgoContext ax,
            final Frequency frequency,
            final Words words,
            final Bits bits,
            final MM_2R1W6M2D_ABSTRACT actualMacro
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
        // Uses the delegate's getAlgo, not its getActualAlgo. Wrapping an M63 yields
        // "2R1W6M2D_M63", while wrapping another wrapper yields that wrapper's fixed name.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "2R1W6M2D";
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
