/*
 * Wraps another 1R1W1p macro and passes calls for types, dynamic power, bank count, gate count and
 * non-flopped latency through to it, while naming itself "1R1W1p_BASE". getActualAlgo reports the
 * inner macro's algo name. Lombok builds equals, hashCode and toString from the single actualMacro
 * field.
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

@SuppressWarnings("WeakerAccess")
@lombok.EqualsAndHashCode
@lombok.ToString
public class MM_1R1W1p_BASE extends MM_1R1W1p_ABSTRACT
        implements MacroLike
{
    /**
     * The inner macro; every figure except this class's own algo name comes from it.
     */
    private final MM_1R1W1p_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Extends the superclass references with those of the inner macro, so its cached values
        // are included along with this object's.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R1W1p_BASE(AlgoRunner ar,
                          AlgoContext ax,
                          Frequency frequency,
                          Words words,
                          Bits bits,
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
        // Reads the inner macro's getAlgo, not its getActualAlgo, so a chain of wrappers is only
        // looked through one level.
        return this.actualMacro.getAlgo();
    }

    @Override
    public String getAlgo()
    {
        return "1R1W1p_BASE";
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
