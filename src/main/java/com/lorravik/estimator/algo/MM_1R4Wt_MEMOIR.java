/*
 * Wraps another 1R4Wt macro and presents it under the algo name "1R4Wt_MEMOIR". Types, dynamic
 * power, bank count, gate count and non-flopped latency all come from the wrapped macro.
 * getActualAlgo returns the wrapped macro's algo name, for example "1R4Wt_A667" for that class.
 * Frequency, words and bits are given to the parent separately from the wrapped macro.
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
public class MM_1R4Wt_MEMOIR extends MM_1R4Wt_ABSTRACT implements MacroLike {

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting () {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Also collects the wrapped macro's references, so its caches, such as the dynamic-power
        // cache in MM_1R4Wt_A667, are listed too.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    private final MM_1R4Wt_ABSTRACT actualMacro;

    public MM_1R4Wt_MEMOIR (
        AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R4Wt_ABSTRACT actualMacro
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

    @Override
    public String getAlgo () { return "1R4Wt_MEMOIR"; }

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
