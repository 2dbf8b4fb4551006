/*
 * Wraps another 3R2W macro and forwards the type map, dynamic power, bank count, gate count and
 * latency queries to it. getAlgo reports "3R2W", while getActualAlgo reports the wrapped macro's
 * algo name. The superclass is built from the frequency, words and bits passed here, not from the
 * wrapped macro. Lombok derives equality and hashing from the actualMacro field without the
 * superclass.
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
public class MM_3R2W extends MM_3R2W_ABSTRACT implements MacroLike {

    /**
     * Merges this object's superclass refs with the wrapped macro's refs, so clearing before
     * reporting also reaches caches held inside actualMacro.
     */
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    private final MM_3R2W_ABSTRACT actualMacro;

    public MM_3R2W(AlgoRunner _ar, AlgoContext _ax, 
            Frequency frequency, Words words, Bits bits,
            MM_3R2W_ABSTRACT actualMacro
            ) {
        super(_ar, _ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String,Utils.Pair<Object,Integer>> types() {
        return actualMacro.types();
    }
    
    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return actualMacro.getMacroDynamicPower();
    }
    
    /**
     * Yields the wrapped macro's getAlgo, for example "3R2W_B795" when actualMacro is an
     * MM_3R2W_B795.
     */
    @Override
    public String getActualAlgo() {
        return actualMacro.getAlgo();
    }
    
    @Override
    public String getAlgo() {
        return "3R2W";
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
