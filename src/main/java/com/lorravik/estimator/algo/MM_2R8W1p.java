/*
 * Wraps a concrete 2R8W1p macro and reports it under the bare name "2R8W1p", forwarding types,
 * dynamic power, bank count, gate count and non-flopped latency to it. The superclass is
 * constructed from the same frequency, words and bits passed in beside the wrapped macro. Cleanup
 * references are the superclass's plus the wrapped macro's.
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
 * Lombok equality and hashing cover only actualMacro, because callSuper is false and there is no
 * other instance field.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_2R8W1p extends MM_2R8W1p_ABSTRACT implements MacroLike {

    private final MM_2R8W1p_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting(){
        // The new list holds the superclass references first, then the delegate's, so both sets
        // are reachable from one call.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2R8W1p(AlgoRunner ar,
                           AlgoContext ax,
                           Frequency frequency,
                           Words words,
                           Bits bits,
                           MM_2R8W1p_ABSTRACT actualMacro){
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
     * Reports the port-capability name itself, whereas getActualAlgo yields the wrapped macro's
     * name, for example "2R8W1p_P503" when it wraps MM_2R8W1p_P503.
     */
    @Override
    public String getAlgo(){
        return "2R8W1p";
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
