/*
 * Presents an 8Cor1A-family macro under the name "8Cor1A_MEMOIR" while delegating every computed
 * value to another macro of the same family. Types, dynamic power, bank count, gate count and
 * latency all come from actualMacro. getActualAlgo reports that macro's own algo name. Lombok
 * generates equals, hashCode and toString from this class's fields only, because callSuper is
 * false. The cleanup list joins the parent's references with the wrapped macro's, so clearing it
 * also resets the delegate's caches.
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
public class MM_8Cor1A_MEMOIR extends MM_8Cor1A_ABSTRACT implements MacroLike {

    /**
     * The delegate that supplies all computed values. Equality and hashing of this wrapper rest on
     * it.
     */
    private final MM_8Cor1A_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Adds the delegate's references after the parent's, so a cleanup before reporting also
        // reaches caches held inside the wrapped macro.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_8Cor1A_MEMOIR(
            AlgoRunner ar,
            AlgoContext ax,
            Frequency frequency,
            Words words,
            Bits bits,
            MM_8Cor1A_ABSTRACT actualMacro
    ) {
        // The frequency, words and bits passed here are kept by the parent only. They are not
        // checked against the delegate's own values.
        super(ar, ax, frequency, words, bits);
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
        // Returns the delegate's getAlgo rather than its getActualAlgo, so with nested wrappers
        // only one level is unwrapped.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "8Cor1A_MEMOIR";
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
