/*
 * Wraps another 1R1W1p macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it, while reporting its own algo name "1R1W1p". getActualAlgo exposes the
 * wrapped macro's algo name, so callers can tell which variant was picked. Lombok generates
 * equals, hashCode and toString from the actualMacro field.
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

@SuppressWarnings({"WeakerAccess", "unchecked"})
@lombok.EqualsAndHashCode
@lombok.ToString
public class MM_1R1W1p extends MM_1R1W1p_ABSTRACT
        implements MacroLike
{
    // The macro that supplies every figure; only getAlgo answers without it.
    private final MM_1R1W1p_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Adds the wrapped macro's references after this object's own, so anything that macro
        // caches is included with them.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R1W1p(AlgoRunner ar,
                     AlgoContext ax, Frequency frequency, Words words, Bits bits,
                     MM_1R1W1p_ABSTRACT actualMacro)
    {
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
    {
        return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower()
    {
        return this.actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo()
    {
        // Uses the wrapped macro's getAlgo rather than its getActualAlgo, so only one level of
        // wrapping is seen through.
        return this.actualMacro.getAlgo();
    }

    @Override
    public String getAlgo()
    {
        return "1R1W1p";
    }

    @Override
    public NumBanks getNumBanks()
    {
        return this.actualMacro.getNumBanks();
    }

    @Override
    public Double getGateCount()
    {
        return this.actualMacro.getGateCount();
    }

    @Override
    public Latency getNonFloppedLatency()
    {
        return this.actualMacro.getNonFloppedLatency();
    }
}
