/*
 * Wraps another 2R1W6M2D implementation and reports it under the name "2R1W6M2D_MEMOIR". It
 * forwards types, dynamic power, bank count, gate count and non-flopped latency to the held macro.
 * Its structure matches the plain 2R1W6M2D wrapper; only the returned name differs.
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
public class MM_2R1W6M2D_MEMOIR extends MM_2R1W6M2D_ABSTRACT implements MacroLike {
    /**
     * Delegate for all forwarded calls, not null-checked. Lombok's equality and hash use only this
     * field, because callSuper is false.
     */
    private final MM_2R1W6M2D_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Combines the parent's references with the delegate's, parent first, so the delegate's
        // cached values are gathered too.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2R1W6M2D_MEMOIR(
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
        // Reports the delegate's getAlgo, for example "2R1W6M2D_M63" when an M63 is held.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "2R1W6M2D_MEMOIR";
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
