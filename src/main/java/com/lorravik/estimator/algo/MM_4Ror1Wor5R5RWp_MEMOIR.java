/*
 * Wraps another 4Ror1Wor5R5RWp macro and forwards to it. Types, dynamic power, bank count, gate
 * count and non-flopped latency all come from actualMacro, while getAlgo names this wrapper. Only
 * frequency, words and bits go to the superclass, independent of the wrapped macro's own values.
 * Because callSuper is false, Lombok builds equals, hashCode and toString from actualMacro alone.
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
public class MM_4Ror1Wor5R5RWp_MEMOIR extends MM_4Ror1Wor5R5RWp_ABSTRACT implements MacroLike {


    /**
     * Must not be null: every override and the cleanup list dereference it.
     */
    private final MM_4Ror1Wor5R5RWp_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Joins the wrapper's own references with the wrapped macro's, so cleanup also reaches
        // caches such as the A943 power cache.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_4Ror1Wor5R5RWp_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_4Ror1Wor5R5RWp_ABSTRACT actualMacro) {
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

    @Override
    public String getActualAlgo() {
        // Asks the wrapped macro for getAlgo, so a nested wrapper reports its wrapper name rather
        // than the innermost algorithm.
        return this.actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "4Ror1Wor5R5RWp_MEMOIR";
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
