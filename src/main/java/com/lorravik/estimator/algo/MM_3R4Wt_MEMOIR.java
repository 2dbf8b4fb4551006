/*
 * Wraps another macro of the same port capability and reports it under the fixed algorithm name
 * "3R4Wt_MEMOIR". The wrapper is registered with its own frequency, words and bits through the
 * parent constructor. Types, dynamic power, bank count, gate count and non-flopped latency are
 * read from the wrapped macro on every call, so nothing is cached here. Only getAlgo answers for
 * the wrapper itself.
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
public class MM_3R4Wt_MEMOIR extends MM_3R4Wt_ABSTRACT implements MacroLike {

    /**
     * Lombok's equals and hashCode, with callSuper false, compare only this field, so two wrappers
     * are equal exactly when their wrapped macros are. A null is stored without a check and fails
     * on the first delegated call.
     */
    private final MM_3R4Wt_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // The parent's references come first and the wrapped macro's follow, so references held by
        // both layers come back in one list.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }


    public MM_3R4Wt_MEMOIR(AlgoRunner _ar,
                           AlgoContext _ax,
                           Frequency F,
                           Words words,
                           Bits bits,
                           MM_3R4Wt_ABSTRACT actualMacro) {
        super(_ar,_ax, F, words, bits);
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
        // This calls the wrapped macro's getAlgo, not its getActualAlgo, so a wrapped wrapper
        // yields its own fixed name rather than the name beneath it.
        return actualMacro.getAlgo();
    }
    @Override
    public String getAlgo() {
        return "3R4Wt_MEMOIR";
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
