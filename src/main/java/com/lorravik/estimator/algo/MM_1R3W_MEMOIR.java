/*
 * Wraps another 1R3W macro and answers through it: types, dynamic power, banks, gate count and
 * non-flopped latency are all read from actualMacro. Only getAlgo reports this wrapper's own name,
 * and getActualAlgo exposes the wrapped macro's name. The cleanup list combines this object's
 * parent references with the wrapped macro's own.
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

@SuppressWarnings("uninitialized")
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1R3W_MEMOIR
    extends MM_1R3W_ABSTRACT
    implements MacroLike
{
    /**
     * The macro that actually supplies the figures; every override except getAlgo forwards to it.
     */
    private final MM_1R3W_ABSTRACT actualMacro;
    
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Appended after the parent's entries, so the wrapped macro's caches are cleaned up as
        // well.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    
    public MM_1R3W_MEMOIR(final AlgoRunner ar,
                        final AlgoContext ax,
                        final Frequency frequency,
                        final Words words,
                        final Bits bits,
                        final MM_1R3W_ABSTRACT actualMacro)
    {
        super(ar, ax, frequency, words, bits);
        this.actualMacro = actualMacro;
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
    {
        return this.actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower()
    {
        return this.actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo()
    {
        // For example, wrapping a B726 makes this return "1R3W_B726" while getAlgo stays
        // "1R3W_MEMOIR".
        return this.actualMacro.getAlgo();
    }

    @Override
    public String getAlgo()
    {
        return "1R3W_MEMOIR";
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
