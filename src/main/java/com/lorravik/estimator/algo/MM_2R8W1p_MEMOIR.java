/*
 * Wraps another 2R8W1p macro under the fixed name "2R8W1p_MEMOIR". Types, dynamic power, bank
 * count, gate count and non-flopped latency are delegated to it. getActualAlgo reveals which
 * implementation sits underneath. The superclass is built from the caller's frequency, words and
 * bits, and cleanup gathers references from both the superclass and the wrapped macro.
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
 * Lombok derives equals and hashCode from actualMacro alone, since callSuper is false.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_2R8W1p_MEMOIR extends MM_2R8W1p_ABSTRACT implements MacroLike {

    private final MM_2R8W1p_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting(){
        // The superclass's references come first in a fresh list, then the wrapped macro's, so one
        // call reaches the references of both.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2R8W1p_MEMOIR(AlgoRunner ar,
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
     * Fixed label for this wrapper; the delegate's own label comes from getActualAlgo.
     */
    @Override
    public String getAlgo() {
        return "2R8W1p_MEMOIR";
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
