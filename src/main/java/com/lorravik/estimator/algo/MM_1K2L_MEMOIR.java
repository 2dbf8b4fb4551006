/*
 * Labels a delegated 1K2L macro as "1K2L_MEMOIR" and otherwise answers from the MM_1K2L_ABSTRACT
 * held in actualMacro. Its types map, dynamic power, bank count, gate count and non-flopped
 * latency are returned unchanged. The frequency, words and bits passed in set up the inherited
 * MemoirMacro state through MM_1K2L_ABSTRACT, which fixes the port capability to "1K2L". The
 * overrides here do not read that state.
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
 * Lombok generates equals and hashCode from actualMacro alone, so the inherited state does not
 * affect equality.
 */
@ToString
@EqualsAndHashCode
public class MM_1K2L_MEMOIR extends MM_1K2L_ABSTRACT implements MacroLike
{
    private final MM_1K2L_ABSTRACT actualMacro;

    @Override
    //----------------------------------------------------------------------------------
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    //----------------------------------------------------------------------------------
    {
        // The result holds this object's inherited references first and the delegate's after them,
        // letting a reset before reporting reach caches inside the delegate.
        List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    //----------------------------------------------------------------------------------
    public MM_1K2L_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1K2L_ABSTRACT actualMacro)
    //----------------------------------------------------------------------------------
    {
        super(ar, ax, frequency, words, bits);
        // No null check is made; a missing delegate only shows up as NullPointerException when a
        // forwarded method or cleanup runs.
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
        // Returns the delegate's getAlgo. For an MM_1K2L_A404 delegate that is "1K2L_A404", but a
        // wrapper delegate yields its own label, not the algorithm underneath it.
        return actualMacro.getAlgo();
    }

    @Override
    //----------------------------------------------------------------------------------
    public String getAlgo()
    //----------------------------------------------------------------------------------
    {
        return "1K2L_MEMOIR";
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
