/*
 * Wraps another 1RW1W macro and forwards types, dynamic power, bank count, gate count and latency
 * to it, while reporting its own fixed algorithm name. Its own frequency, words and bits go to
 * MemoirMacro without consulting the wrapped macro's values. Equality and hashing depend only on
 * the wrapped macro, and the cleanup list joins this object's references with the wrapped macro's.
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

/**
 * This is a delegate for a 1RW1W which passes through to
 *   an actual macro
 */
public class MM_1RW1W_BASE extends MM_1RW1W_ABSTRACT implements MacroLike {
    /**
     * Gets the actual algorithm this is pointing to
     * @return actual algorithm
     */
    @Override
    public String getActualAlgo() {
        // If the wrapped macro is itself a BASE or MEMOIR wrapper, this returns that wrapper's
        // fixed name rather than following the chain further.
        return actualMacro.getAlgo();
    }

    /**
     * Gets the algorithm which is used to identify this kind
     *   of algorithm
     * @return algorithm identifier
     */
    @Override
    public String getAlgo() {
        return "1RW1W_BASE";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Pulls in the wrapped macro's references, so an A107 or B30 inside contributes its
        // dynamic-power cache.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    private final MM_1RW1W_ABSTRACT actualMacro;

    public MM_1RW1W_BASE(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1RW1W_ABSTRACT actualMacro) {
        super(ar, ax, frequency, words, bits);
        // The forwarding methods need a non-null actualMacro; only equals, hashCode and toString
        // accept null.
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

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MM_1RW1W_BASE)) {
            return false;
        }
        MM_1RW1W_BASE other = (MM_1RW1W_BASE) o;
        // The other object's canEqual is consulted so the test stays symmetric if a subclass
        // narrows canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisActualMacro = actualMacro;
        Object otherActualMacro = other.actualMacro;
        // Two wrappers are equal when both wrapped macros are null or the wrapped macros are
        // equal; the wrappers' own frequency, words and bits play no part.
        if (thisActualMacro == null ? otherActualMacro != null : !thisActualMacro.equals(otherActualMacro)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof MM_1RW1W_BASE;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object actualMacroValue = actualMacro;
        // With a null wrapped macro the result is 1·59 + 43 = 102; otherwise it is 59 plus the
        // wrapped macro's hash.
        result = result * PRIME + (actualMacroValue == null ? 43 : actualMacroValue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MM_1RW1W_BASE(actualMacro=" + actualMacro + ")";
    }

}
