/*
 * Wraps another macro of this port capability under the fixed name "3R6Wt_MEMOIR". The parent
 * constructor receives the wrapper's own frequency, words and bits, while types, dynamic power,
 * banks, gate count and non-flopped latency are fetched from the wrapped macro on each call. It
 * mirrors MM_3R6Wt and differs only in the name getAlgo returns.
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
public class MM_3R6Wt_MEMOIR extends MM_3R6Wt_ABSTRACT implements MacroLike {

    /**
     * Lombok equality and hashing cover only this field, so wrappers around equal macros compare
     * equal.
     */
    private final MM_3R6Wt_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Merges the parent's references with the wrapped macro's. When the wrapped macro is an
        // A675, its dynamic power cache is among them.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }


    public MM_3R6Wt_MEMOIR(AlgoRunner _ar,
                           AlgoContext _ax,
                           Frequency F,
                           Words words,
                           Bits bits,
                           MM_3R6Wt_ABSTRACT actualMacro) {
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
        // This reads the wrapped macro's getAlgo, so wrapping another wrapper exposes that
        // wrapper's fixed name, not the macro it holds.
        return actualMacro.getAlgo();
    }
    @Override
    public String getAlgo() {
        return "3R6Wt_MEMOIR";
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
