/*
 * Wraps a 1R5Wc macro and reports it under the algo name "1R5Wc". Types, dynamic power, bank
 * count, gate count and non-flopped latency all come from the wrapped macro. getActualAlgo returns
 * the wrapped macro's own algo name. Frequency, words and bits reach the parent separately from
 * the wrapped macro.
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
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lombok's equals and hashCode use only actualMacro, the one instance field, and ignore the
 * parent's state.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1R5Wc extends MM_1R5Wc_ABSTRACT implements MacroLike {

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting () {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Combines the parent's references with the wrapped macro's references, so the wrapped
        // macro's caches are listed as well.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    private final MM_1R5Wc_ABSTRACT actualMacro;

    public MM_1R5Wc (
        AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R5Wc_ABSTRACT actualMacro
    ) {
        super(ar, ax, frequency, words, bits );
        // actualMacro must be non-null, because every delegating method dereferences it.
        this.actualMacro = actualMacro;
    } 
    
    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types () {
        return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower () {
        return actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo () { return actualMacro.getAlgo(); }

    /**
     * The name stays fixed whatever macro is wrapped; the wrapped macro's own name is available
     * through getActualAlgo.
     */
    @Override
    public String getAlgo () { return "1R5Wc"; }

    @Override
    public NumBanks getNumBanks () {
        return actualMacro.getNumBanks();
    }

    @Override
    public Double getGateCount () {
        return actualMacro.getGateCount();
    }

    @Override
    public Latency getNonFloppedLatency () {
        return actualMacro.getNonFloppedLatency();
    }

}
