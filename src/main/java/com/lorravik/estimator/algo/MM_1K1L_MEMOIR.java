/*
 * Presents a wrapped MM_1K1L_ABSTRACT macro under the label "1K1L_MEMOIR". The types map, dynamic
 * power, bank count, gate count and non-flopped latency are all read straight from the delegate
 * held in actualMacro. The frequency, words and bits given to the constructor only initialise the
 * inherited state, and none of the overrides here read that state. Cleanup gathers the cached
 * references of both this object and the delegate, so clearing them before reporting also discards
 * results the delegate has cached.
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

@ToString
@EqualsAndHashCode
public class MM_1K1L_MEMOIR extends MM_1K1L_ABSTRACT implements MacroLike
{
    private final MM_1K1L_ABSTRACT actualMacro;

    @Override
    //----------------------------------------------------------------------------------
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    //----------------------------------------------------------------------------------
    {
        // Starts with the inherited references and appends the delegate's, so whatever the
        // delegate caches is cleared along with this object's own state.
        List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    //----------------------------------------------------------------------------------
    public MM_1K1L_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1K1L_ABSTRACT actualMacro)
    //----------------------------------------------------------------------------------
    {
        super(ar, ax, frequency, words, bits);
        // Stored without a null check; a null delegate fails with NullPointerException on the
        // first forwarded call, cleanup included.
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
        // Asks the delegate for getAlgo, not getActualAlgo, so when the delegate is itself a
        // wrapper the inner wrapper's label is returned rather than the innermost algorithm's.
        return actualMacro.getAlgo();
    }

    @Override
    //----------------------------------------------------------------------------------
    public String getAlgo()
    //----------------------------------------------------------------------------------
    {
        return "1K1L_MEMOIR";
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
