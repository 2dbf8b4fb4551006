/*
 * Wraps another macro of the same family and forwards types, dynamic power, bank count, gate count
 * and latency to it. It reports the fixed name "3Ror1W" from getAlgo, while getActualAlgo returns
 * the wrapped macro's name. Lombok generates equals and hashCode from this class's own fields,
 * which means actualMacro alone, without the superclass state.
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
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@EqualsAndHashCode
@ToString
public class MM_3Ror1W extends MM_3Ror1W_ABSTRACT implements MacroLike {

    /**
     * Macro that does the real pricing; every overridden getter except getAlgo reads from it.
     */
    private final MM_3Ror1W_ABSTRACT actualMacro;
    
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Appends the wrapped macro's refs so that a cleanup before reporting also clears its
        // caches.
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    public MM_3Ror1W(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_3Ror1W_ABSTRACT actualMacro) {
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
        // Reports the wrapped macro's getAlgo value, for example "3RWs_S150", while getAlgo below
        // keeps returning "3Ror1W".
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "3Ror1W";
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
