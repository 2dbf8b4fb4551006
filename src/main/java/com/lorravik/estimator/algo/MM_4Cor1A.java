/*
 * Wraps another 4Cor1A macro and delegates types, dynamic power, bank count, gate count and
 * unflopped latency to it. It names itself "4Cor1A", while getActualAlgo reports the delegate's
 * own algorithm name. The delegate is set once in the constructor and holds any computed state.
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
 * Lombok's generated equality uses only actualMacro, since callSuper is false. Superclass values
 * such as frequency, words and bits are ignored.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_4Cor1A extends MM_4Cor1A_ABSTRACT implements MacroLike {
    
    private final MM_4Cor1A_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // The delegate's references are appended after the superclass ones, so cleanup before
        // reporting also reaches caches held in the wrapped macro.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_4Cor1A(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
            MM_4Cor1A_ABSTRACT actualMacro)
    {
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
        // Returns the delegate's getAlgo rather than this wrapper's fixed name.
        return this.actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "4Cor1A";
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
