/*
 * Wraps another 2RU macro and reports it as "2RU". Types, dynamic power, bank count, gate count
 * and non-flopped latency all come from the wrapped macro. getActualAlgo names the wrapped
 * implementation. The superclass is built from the caller's frequency, words and bits, and cleanup
 * references are collected from both the superclass and the wrapped macro.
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
 * Lombok bases equality and hashing only on actualMacro, since callSuper is false.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_2RU extends MM_2RU_ABSTRACT implements MacroLike {

    private final MM_2RU_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting(){
        // Starts from a copy of the superclass list and appends the wrapped macro's references,
        // leaving the superclass's list unchanged.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2RU(AlgoRunner ar,
                           AlgoContext ax,
                           Frequency frequency,
                           Words words,
                           Bits bits,
                           MM_2RU_ABSTRACT actualMacro){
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
     * Fixed name for this wrapper; getActualAlgo gives the delegate's name instead.
     */
    @Override
    public String getAlgo() {
        return "2RU";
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
