/*
 * Delegating wrapper labelled "1Bor1HU_MEMOIR": it takes any 1Bor1HU macro and forwards types,
 * dynamic power, banks, gate count and unflopped latency to it, keeping as its own only the
 * getAlgo label and the frequency, words and bits set through the superclass. Lombok's equals and
 * hashCode use just actualMacro, so two wrappers around equal macros are equal.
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

@EqualsAndHashCode
@ToString
public class MM_1Bor1HU_MEMOIR extends MM_1Bor1HU_ABSTRACT implements MacroLike {

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // The wrapped macro's references are added after the superclass ones, so any cache held
        // inside it, such as an H1 power cache, is included too.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
        return ret;
    }

    private final MM_1Bor1HU_ABSTRACT actualMacro;

    public MM_1Bor1HU_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1Bor1HU_ABSTRACT actualMacro) {
        super(ar, ax, frequency, words, bits);
        // actualMacro is not checked here; a null would surface as a NullPointerException in any
        // delegating method.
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
        // Reports the wrapped macro's own label; for a wrapped H1 this gives "1Bor1HU_H1" while
        // getAlgo still gives "1Bor1HU_MEMOIR".
        return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
        return "1Bor1HU_MEMOIR";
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
