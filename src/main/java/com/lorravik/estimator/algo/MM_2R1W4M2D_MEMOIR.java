/*
 * Wraps a concrete 2R1W4M2D macro, labels it 2R1W4M2D_MEMOIR, and passes the delegate's name out
 * through getActualAlgo. Cell types, dynamic power, banks, gate count and non-flopped latency are
 * all read from the delegate, so the values given to the superclass constructor do not change
 * them. Equality, hashing and the string form depend on the delegate alone.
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

public
class MM_2R1W4M2D_MEMOIR
    extends MM_2R1W4M2D_ABSTRACT
    implements MacroLike {

    private final MM_2R1W4M2D_ABSTRACT actualMacro;

    /**
     * Returns the inherited references followed by the delegate's, so caches held by the delegate
     * are covered too.
     */
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        final List<AtomicReference<?>> ret =
            Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2R1W4M2D_MEMOIR(final AlgoRunner _ar,
                              final AlgoContext ax,
                              final Frequency frequency,
                              final Words words,
                              final Bits bits,
                              final MM_2R1W4M2D_ABSTRACT actualMacro) {
        super(_ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public
    LinkedHashMap<String, Utils.Pair<Object, Integer>>
    types() {
        return actualMacro.types();
    }


    @Override
    public
    MacroDynamicPower
    getMacroDynamicPower() {
        // Reuses whatever caching the delegate does; this wrapper keeps no power cache of its own.
        return actualMacro.getMacroDynamicPower();
    }

    /**
     * Names the concrete algorithm doing the work, while getAlgo returns the fixed wrapper label.
     */
    @Override
    public String getActualAlgo() {
        return actualMacro.getAlgo();
    }
    @Override
    public
    String
    getAlgo() {
        return "2R1W4M2D_MEMOIR";
    }

    @Override
    public
    NumBanks
    getNumBanks() {
        return actualMacro.getNumBanks();
    }

    @Override
    public
    Double
    getGateCount() {
        return actualMacro.getGateCount();
    }

    @Override
    public
    Latency getNonFloppedLatency() {
        return actualMacro.getNonFloppedLatency();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MM_2R1W4M2D_MEMOIR)) return false;
        final MM_2R1W4M2D_MEMOIR other = (MM_2R1W4M2D_MEMOIR) o;
        // The reverse canEqual check stops a subclass that narrows canEqual from comparing equal
        // in only one direction.
        if (!other.canEqual(this)) return false;
        final Object this$actualMacro = this.actualMacro;
        final Object other$actualMacro = other.actualMacro;
        if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof MM_2R1W4M2D_MEMOIR;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $actualMacro = this.actualMacro;
        // Two wrappers with equal delegates get the same value: 59 times 1 plus the delegate's
        // hash, or 102 when the delegate is null.
        result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MM_2R1W4M2D_MEMOIR(actualMacro=" + this.actualMacro + ")";
    }
}
