/*
 * Presents another 4R4Ws macro under the plain name "4R4Ws". Types, dynamic power, bank count,
 * gate count and non-flopped latency are all forwarded to that wrapped macro. The list of
 * references to clear before reporting joins this object's own list with the wrapped macro's, so
 * cached values held by either one are covered.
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
public class MM_4R4Ws extends MM_4R4Ws_ABSTRACT implements MacroLike {

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    private final MM_4R4Ws_ABSTRACT actualMacro;

    public MM_4R4Ws(AlgoRunner ar, AlgoContext ax, Frequency f, Words w, Bits b, MM_4R4Ws_ABSTRACT actualMacro) {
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
     * Gives the wrapped macro's name, which differs from getAlgo. For example, wrapping an
     * MM_4R4Ws_S97 yields "4R4Ws_S97" here but "4R4Ws" from getAlgo.
     */
    @Override
    public String getActualAlgo() {
        return actualMacro.getAlgo();
    }

    public String getAlgo() {
        return "4R4Ws";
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
