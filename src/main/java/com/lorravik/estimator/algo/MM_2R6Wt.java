/*
 * Presents a concrete 2R6Wt macro under the fixed algorithm name "2R6Wt" while forwarding the
 * sub-macro map, power, latency, bank count and gate count to the wrapped macro. Identity follows
 * the wrapped macro, since equals and hashCode look only at it.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

// Wraps the concrete 2R6Wt implementation and delegates to it
public class MM_2R6Wt extends MM_2R6Wt_ABSTRACT
        implements MacroLike  // 2R6Wt
{
    private final MM_2R6Wt_ABSTRACT actualMacro;

    /**
     * Merges the wrapped macro's references with this object's own, so the wrapped macro's caches
     * are also cleared before reporting.
     */
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2R6Wt(AlgoRunner ar, AlgoContext ax,
                    Frequency frequency, Words words, Bits bits,
                    MM_2R6Wt_ABSTRACT actualMacro) {
        super(ar, ax, frequency, words, bits);

        this.actualMacro = actualMacro;
    }

    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return actualMacro.types();
    }


    public MacroDynamicPower getMacroDynamicPower() {
        return actualMacro.getMacroDynamicPower();
    }

    /**
     * Reports the wrapped macro's own name (for example "2R6Wt_A665"), while getAlgo below always
     * reports the generic name.
     */
    public String getActualAlgo() {
        return actualMacro.getAlgo();
    }


    public String getAlgo() {
        return "2R6Wt";
    }

    public NumBanks getNumBanks() {
        return actualMacro.getNumBanks();
    }

    public Double getGateCount() {
        return actualMacro.getGateCount();
    }

    public Latency getNonFloppedLatency() {
        return actualMacro.getNonFloppedLatency();
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MM_2R6Wt)) return false;
        MM_2R6Wt other = (MM_2R6Wt) o;
        // Checking canEqual on the other side keeps equality symmetric with subclasses that
        // override it.
        if (!other.canEqual(this)) return false;
        Object this$actualMacro = this.actualMacro;
        Object other$actualMacro = other.actualMacro;
        if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof MM_2R6Wt;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $actualMacro = this.actualMacro;
        // With a null wrapped macro the result is 1×59 + 43 = 102; otherwise it is 59 plus the
        // wrapped macro's hash, wrapping on int overflow.
        result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
        return result;
    }

    public String toString() {
        return "MM_2R6Wt(actualMacro=" + this.actualMacro + ")";
    }
}
