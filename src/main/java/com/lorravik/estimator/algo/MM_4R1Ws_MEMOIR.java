/*
 * Wraps another 4R1Ws macro under the name 4R1Ws_MEMOIR and forwards the type breakdown, dynamic
 * power, bank count, gate count and non-flopped latency to it. Only the getAlgo label is its own;
 * getActualAlgo exposes the wrapped macro's label instead. Apart from that label, it has the same
 * shape as MM_4R1Ws.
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

@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_4R1Ws_MEMOIR
        extends MM_4R1Ws_ABSTRACT
        implements MacroLike {
    /**
     * Gathers the parent's references first and then the wrapped macro's into one list.
     */
    @Override
    public List<AtomicReference<?>>
    allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    /**
     * Lombok equality and hash code depend only on this field, so two wrappers holding equal
     * macros are equal regardless of the frequency, words or bits given to the parent.
     */
    private final MM_4R1Ws_ABSTRACT actualMacro;

    public MM_4R1Ws_MEMOIR(
            final AlgoRunner ar,
            final AlgoContext ax,
            final Frequency frequency,
            final Words words,
            final Bits bits,
            final MM_4R1Ws_ABSTRACT actualMacro) {
        super(
                ar,
                ax,
                frequency,
                words,
                bits);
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
        return actualMacro.getAlgo();
    }

    /**
     * Fixed name of the wrapper itself, whichever macro sits inside.
     */
    @Override
    public String getAlgo() {
        return "4R1Ws_MEMOIR";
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
