/*
 * Wraps a concrete 2R4W macro and forwards types, dynamic power, bank count, gate count and
 * latency to it. getAlgo reports the wrapper's own name, while getActualAlgo reports the wrapped
 * macro's algorithm. Cache cleanup gathers references from both the wrapper and the wrapped macro.
 * Equality and hashing depend only on the wrapped macro.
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

public class MM_2R4W_MEMOIR extends MM_2R4W_ABSTRACT implements MacroLike {
    /**
     * Every delegating method below calls this macro; the constructor takes it as given.
     */
    private final MM_2R4W_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Including the wrapped macro's references means that clearing them also resets caches
        // such as its power table.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2R4W_MEMOIR(final AlgoRunner ar, final AlgoContext algoContext, final Frequency frequency,
                          final Words words, final Bits bits, final MM_2R4W_ABSTRACT actualMacro) {
        super(ar, algoContext, frequency, words,
                bits);
        this.actualMacro = actualMacro;
    }

    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        return actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo() {
        // Returns the wrapped macro's getAlgo result, so callers see which concrete algorithm sits
        // behind this wrapper.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "2R4W_MEMOIR";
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

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MM_2R4W_MEMOIR)) return false;
        final MM_2R4W_MEMOIR other = (MM_2R4W_MEMOIR) o;
        if (!other.canEqual(this)) return false;
        // Two wrappers match when both wrapped macros are null or when the wrapped macros' equals
        // says they match.
        final Object this$actualMacro = this.actualMacro;
        final Object other$actualMacro = other.actualMacro;
        if (this$actualMacro == null ? other$actualMacro != null
                : !this$actualMacro.equals(other$actualMacro)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MM_2R4W_MEMOIR;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $actualMacro = this.actualMacro;
        // The result is 59 plus the wrapped macro's hash, or 59 + 43 = 102 when it is null; a
        // wrapped hash of 7 gives 66.
        result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
        return result;
    }

    public String toString() {
        return "MM_2R4W_MEMOIR(actualMacro=" + this.actualMacro + ")";
    }
}
