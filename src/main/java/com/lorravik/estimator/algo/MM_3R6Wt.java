/*
 * Presents a wrapped macro of the same port capability under the plain algorithm name "3R6Wt".
 * Every metric (types, dynamic power, banks, gate count, non-flopped latency) is forwarded on each
 * call to the macro given at construction. The wrapper's own frequency, words and bits go only to
 * the parent constructor.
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
public class MM_3R6Wt extends MM_3R6Wt_ABSTRACT implements MacroLike {

    /**
     * This is the only instance field, so the Lombok-generated equality and hash depend on it
     * alone.
     */
    private final MM_3R6Wt_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // The list is built from the parent's references, then extended with the wrapped macro's,
        // and returned as a fresh list.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }


    public MM_3R6Wt(AlgoRunner _ar,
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
        // The wrapped macro's getAlgo supplies this value. For an A675 instance that is
        // "3R6Wt_A675", while getAlgo here stays "3R6Wt".
        return actualMacro.getAlgo();
    }
    @Override
    public String getAlgo() {
        return "3R6Wt";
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
