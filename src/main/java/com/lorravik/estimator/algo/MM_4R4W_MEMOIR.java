/*
 * Presents another 4R4W macro under the fixed name "4R4W_MEMOIR". Types, dynamic power, bank
 * count, gate count and non-flopped latency are all forwarded to that wrapped macro, and its own
 * name is reported through getActualAlgo. The list of references to clear before reporting joins
 * this object's own list with the wrapped macro's, so cached values held by either one are
 * covered.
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
 * Lombok builds equals and hashCode from the wrapped macro field alone and ignores superclass
 * state, so two wrappers match whenever their wrapped macros do.
 */
@EqualsAndHashCode(callSuper=false) @ToString
public class MM_4R4W_MEMOIR extends MM_4R4W_ABSTRACT implements MacroLike {

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    private final MM_4R4W_ABSTRACT actualMacro;

    public MM_4R4W_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency f, Words w, Bits b, MM_4R4W_ABSTRACT actualMacro) {
        super(ar, ax, f, w, b);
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

    /**
     * Gives the wrapped macro's name, while getAlgo always gives the wrapper's fixed name.
     */
    @Override
    public String getActualAlgo() {
        return actualMacro.getAlgo();
    }

    public String getAlgo() {
        return "4R4W_" + "MEMOIR";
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
