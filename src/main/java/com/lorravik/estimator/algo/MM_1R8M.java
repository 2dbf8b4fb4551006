/*
 * Acts as a 1R8M macro that hands every sizing and power question to a concrete MM_1R8M_ABSTRACT
 * it was built around, such as MM_1R8M_M80. Its own getAlgo returns the plain "1R8M" name, and
 * getActualAlgo reports which implementation was chosen. Cleanup references are gathered from both
 * this object and the delegate, so anything the delegate caches is included.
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

@lombok.ToString
@lombok.EqualsAndHashCode(callSuper = false)
public class MM_1R8M extends MM_1R8M_ABSTRACT implements MacroLike {
    /**
     * Any concrete 1R8M implementation; all delegated answers come from it, and it is never
     * replaced after construction.
     */
    private final MM_1R8M_ABSTRACT actualMacro;
    
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Starts from the parent's references, then adds the delegate's, which may include a
        // cached dynamic power table.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_1R8M(AlgoRunner ar,
                           AlgoContext ax,
                           Frequency frequency,
                           Words words,
                           Bits bits,
                           MM_1R8M_ABSTRACT actualMacro)
    {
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
        return actualMacro.getAlgo();
    }

    /**
     * A fixed family name, whatever implementation sits underneath.
     */
    @Override
    public String getAlgo() {
        return "1R8M";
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

}
