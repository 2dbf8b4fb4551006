/*
 * Presents another 2R6Wt macro under the fixed algorithm name "2R6Wt_MEMOIR". The superclass is
 * built from the given runner, context, frequency, words and bits. Types, dynamic power, bank
 * count, gate count and non-flopped latency are all read from the wrapped macro. getActualAlgo
 * exposes the wrapped macro's own name, and the cleanup list joins the superclass's references
 * with the wrapped macro's.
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
 * With callSuper false, Lombok builds equals and hashCode only from the single instance field,
 * actualMacro, so two wrappers are equal exactly when their wrapped macros are.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_2R6Wt_MEMOIR extends MM_2R6Wt_ABSTRACT implements MacroLike {

    private final MM_2R6Wt_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting(){
        // Copies the superclass list first so that appending the delegate's references leaves the
        // superclass's own list untouched.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2R6Wt_MEMOIR(AlgoRunner ar,
                           AlgoContext ax,
                           Frequency frequency,
                           Words words,
                           Bits bits,
                           MM_2R6Wt_ABSTRACT actualMacro){
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }
    /**
     * This implementation simply invokes the types() of the actual macro
     */
    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo(){
        return actualMacro.getAlgo();
    }

    /**
     * Only this name is fixed here; callers that need the implementing algorithm's name use
     * getActualAlgo.
     */
    @Override
    public String getAlgo() {
        return "2R6Wt_MEMOIR";
    }

    @Override
    public NumBanks getNumBanks(){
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
