/*
 * Presents a selected 4R1RWp implementation under the fixed algorithm name "4R1RWp" and keeps this
 * wrapper's own frequency, words and bits in the superclass. Types, dynamic power, bank count,
 * gate count and non-flopped latency come from the wrapped macro. getActualAlgo reports that
 * macro's name, so callers see both the requested and the chosen algorithm.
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

/**
 * This is a wrapper macro around the actual macro chosen as an implementation of this high level
 * macro. Everything except the algo name is delegated to the actual macro.
 */
@lombok.EqualsAndHashCode(callSuper = false)
@lombok.ToString(callSuper = false)
public class MM_4R1RWp extends MM_4R1RWp_ABSTRACT implements MacroLike {

    /**
     * Any 4R1RWp variant can be wrapped; because callSuper is false, Lombok's equals and hashCode
     * compare only this field.
     */
    private final MM_4R1RWp_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Includes the delegate's references, so clearing before reporting also drops values the
        // delegate cached.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_4R1RWp(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
            MM_4R1RWp_ABSTRACT actualMacro) {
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
        // Returns the delegate's own getAlgo, which for a further wrapper is that wrapper's fixed
        // name.
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "4R1RWp";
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
