/*
 * Presents itself as the 4Ror2W_BASE macro but forwards every measurement to a wrapped
 * MM_4Ror2W_ABSTRACT. Types, dynamic power, bank count, gate count and non-flopped latency all
 * come from that inner macro, and getActualAlgo reports the inner macro's name. The cleanup list
 * joins this object's references with the inner macro's, so clearing before reporting also clears
 * the inner macro's caches.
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

@EqualsAndHashCode @ToString
public class MM_4Ror2W_BASE extends MM_4Ror2W_ABSTRACT implements MacroLike {
    /**
     * Inner macro that supplies all the numbers; only getAlgo is answered by this class itself.
     */
    private final MM_4Ror2W_ABSTRACT actualMacro;

	@Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Appending the inner macro's references lets a caller reset its cached results through
		// this wrapper.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}
	
	public MM_4Ror2W_BASE(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_4Ror2W_ABSTRACT actualMacro) {
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return actualMacro.types();
	}

	@Override public MacroDynamicPower getMacroDynamicPower() {
		return actualMacro.getMacroDynamicPower();
	}
	
	@Override public String getActualAlgo() {
		// Reports the inner macro's name, so a wrapped MM_4Ror2W_BASE1 yields "4Ror2W_BASE1" here
		// while getAlgo stays "4Ror2W_BASE".
		return actualMacro.getAlgo();
	}
	
	@Override public String getAlgo() {
		return "4Ror2W_BASE";
	}

	@Override
	public NumBanks getNumBanks() {
		return actualMacro.getNumBanks();
	}
	
	@Override public Double getGateCount() {
		return actualMacro.getGateCount();
	}

	@Override public Latency getNonFloppedLatency() {
		return actualMacro.getNonFloppedLatency();
	}
}
