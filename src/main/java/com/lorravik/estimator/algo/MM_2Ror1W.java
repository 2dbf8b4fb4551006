/*
 * Wraps another macro of the 2Ror1W family and forwards types, dynamic power, bank count, gate
 * count and latency to it. It reports its own algorithm name as "2Ror1W" and gives the wrapped
 * macro's name as the actual algorithm. Equality and hashing depend only on the wrapped macro.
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

public class MM_2Ror1W extends MM_2Ror1W_ABSTRACT implements MacroLike {

    private final MM_2Ror1W_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Merges the wrapped macro's references into the list built from the parent's, so clearing
        // before reporting also reaches the wrapped macro's caches.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_2Ror1W(AlgoRunner ar, AlgoContext ax,
            Frequency frequency, Words words, Bits bits,
            MM_2Ror1W_ABSTRACT actualMacro) {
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
        // Returns the wrapped macro's getAlgo, for example "2Ror1W_A20" when wrapping that
        // variant, while getAlgo here stays "2Ror1W".
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "2Ror1W";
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
        if (o == this)
            return true;
        if (!(o instanceof MM_2Ror1W))
            return false;
        MM_2Ror1W other = (MM_2Ror1W) o;
        // Symmetry check: other must also accept this as comparable, so a subclass that narrows
        // canEqual will not equal a plain MM_2Ror1W.
        if (!other.canEqual(this))
            return false;
        // Two wrappers whose wrapped macros are both null are equal.
        return actualMacro == null ? other.actualMacro == null : actualMacro.equals(other.actualMacro);
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof MM_2Ror1W;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // If the wrapped macro's hash is h, the result is 59 + h. A null wrapped macro gives 59 +
        // 43 = 102.
        result = result * 59 + (actualMacro == null ? 43 : actualMacro.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MM_2Ror1W(actualMacro=" + actualMacro + ")";
    }
};
