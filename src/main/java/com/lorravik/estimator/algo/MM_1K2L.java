/*
 * Acts as a pass-through 1K2L macro that reports the label "1K2L". The types map, dynamic power,
 * bank and gate counts and non-flopped latency all come from the MM_1K2L_ABSTRACT instance in
 * actualMacro. Inherited state is built from the constructor's frequency, words and bits, and
 * these overrides do not read it. Cached references from the superclass and the delegate are
 * listed together for cleanup before reporting.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;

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

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and hashing come from Lombok over the one declared field, actualMacro; the inherited
 * frequency, words and bits take no part.
 */
@ToString
@EqualsAndHashCode
public class MM_1K2L extends MM_1K2L_ABSTRACT implements MacroLike
{
    private final MM_1K2L_ABSTRACT actualMacro;

    @Override
    //----------------------------------------------------------------------------------
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    //----------------------------------------------------------------------------------
    {
        // Merges inherited references with the delegate's, so a cached value inside the delegate
        // is reset too, such as the dynamic power an MM_1K2L_A404 keeps in its _dpRef.
        List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    //----------------------------------------------------------------------------------
    public MM_1K2L(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1K2L_ABSTRACT actualMacro)
    //----------------------------------------------------------------------------------
    {
        super(ar, ax, frequency, words, bits);
        // Any MM_1K2L_ABSTRACT is accepted, including another wrapper. Nothing checks it for null
        // or compares it with the frequency, words and bits just passed up.
        this.actualMacro = actualMacro;
    }

    @Override
    //----------------------------------------------------------------------------------
    public LinkedHashMap<String, Pair<Object, Integer>> types()
    //----------------------------------------------------------------------------------
    {
        return actualMacro.types();
    }

    @Override
    //----------------------------------------------------------------------------------
    public MacroDynamicPower getMacroDynamicPower()
    //----------------------------------------------------------------------------------
    {
        return actualMacro.getMacroDynamicPower();
    }

    @Override
    //----------------------------------------------------------------------------------
    public String getActualAlgo()
    //----------------------------------------------------------------------------------
    {
        // Example: wrapping an MM_1K2L_A404 gives "1K2L_A404" here, while getAlgo still answers
        // "1K2L".
        return actualMacro.getAlgo();
    }

    @Override
    //----------------------------------------------------------------------------------
    public String getAlgo()
    //----------------------------------------------------------------------------------
    {
        return "1K2L";
    }

    @Override
    //----------------------------------------------------------------------------------
    public NumBanks getNumBanks()
    //----------------------------------------------------------------------------------
    {
        return actualMacro.getNumBanks();
    }

    @Override
    //----------------------------------------------------------------------------------
    public Double getGateCount()
    //----------------------------------------------------------------------------------
    {
        return actualMacro.getGateCount();
    }

    @Override
    //----------------------------------------------------------------------------------
    public Latency getNonFloppedLatency()
    //----------------------------------------------------------------------------------
    {
        return actualMacro.getNonFloppedLatency();
    }
}
