/*
 * Stands in for another MM_1K4L_ABSTRACT macro under the label "1K4L", answering the types map,
 * dynamic power, bank count, gate count and non-flopped latency directly from the delegate in
 * actualMacro. The constructor's frequency, words and bits go only to the superclass, and the
 * overrides here read none of them. For cleanup before reporting, the inherited cached references
 * and the delegate's are returned as one list.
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
 * With Lombok's default settings, equality and hashing use only actualMacro and ignore inherited
 * fields.
 */
@ToString
@EqualsAndHashCode
public class MM_1K4L extends MM_1K4L_ABSTRACT implements MacroLike
{
    private final MM_1K4L_ABSTRACT actualMacro;

    @Override
    //----------------------------------------------------------------------------------
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    //----------------------------------------------------------------------------------
    {
        // Inherited references come first, followed by the delegate's, so a cache held by the
        // delegate is cleared in the same pass as this object's.
        List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    //----------------------------------------------------------------------------------
    public MM_1K4L(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1K4L_ABSTRACT actualMacro)
    //----------------------------------------------------------------------------------
    {
        super(ar, ax, frequency, words, bits);
        // actualMacro is stored as given; a null value is not rejected here and makes every
        // forwarded call throw NullPointerException.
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
        // Reports the delegate's getAlgo label one level down only, so a chain of wrappers returns
        // the next wrapper's label, not the innermost one.
        return actualMacro.getAlgo();
    }

    @Override
    //----------------------------------------------------------------------------------
    public String getAlgo()
    //----------------------------------------------------------------------------------
    {
        // This fixed label stays the same whatever is wrapped; getActualAlgo is where the delegate
        // is named.
        return "1K4L";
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
