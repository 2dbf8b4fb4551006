/*
 * Wraps another 1K4L macro and reports itself as algorithm 1K4L_MEMOIR. It takes its slots,
 * dynamic power, bank count, gate count and non-flopped latency from the wrapped macro.
 * getActualAlgo exposes the wrapped macro's algorithm name, and equality and hashing depend only
 * on the wrapped macro.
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

public class MM_1K4L_MEMOIR extends MM_1K4L_ABSTRACT implements MacroLike {

    /**
     * Every delegating method dereferences this without a null check, so it must be set for
     * anything beyond equals, hashCode and toString to work.
     */
    private final MM_1K4L_ABSTRACT actualMacro;

    /**
     * Joins the base references with the wrapped macro's, so a cleanup over this list also reaches
     * the wrapped macro's cached state.
     */
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    /**
     * The wrapper's frequency, words and bits go to the base independently of the wrapped macro's
     * own values; nothing here checks that they match.
     */
    public MM_1K4L_MEMOIR(final AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
        MM_1K4L_ABSTRACT actualMacro) {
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

    /**
     * Reports the wrapped macro's getAlgo, for example 1K4L_A440 when wrapping an MM_1K4L_A440.
     */
    @Override
    public String getActualAlgo() {
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1K4L_MEMOIR";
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

    /**
     * Two wrappers are equal when their wrapped macros are equal or both null. The canEqual check
     * keeps a wrapper from matching a base instance.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MM_1K4L_MEMOIR)) {
            return false;
        }
        final MM_1K4L_MEMOIR other = (MM_1K4L_MEMOIR) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$actualMacro = actualMacro;
        final Object other$actualMacro = other.actualMacro;
        if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof MM_1K4L_MEMOIR;
    }

    /**
     * Yields 59 + the wrapped hash, or 102 (59 + 43) when the wrapped macro is null.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $actualMacro = actualMacro;
        result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MM_1K4L_MEMOIR(actualMacro=" + actualMacro + ")";
    }
}
