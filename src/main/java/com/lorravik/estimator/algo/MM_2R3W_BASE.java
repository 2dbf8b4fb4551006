/*
 * Wraps another 2R3W macro. It reports its own algorithm name, 2R3W_BASE, and forwards types,
 * dynamic power, bank count, gate count, latency and the wrapped algorithm name to the wrapped
 * macro.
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

/**
 * Lombok builds equals, hashCode and toString from actualMacro alone, because callSuper=false
 * leaves out the parent's fields. Two wrappers are equal when their wrapped macros are equal.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_2R3W_BASE extends MM_2R3W_ABSTRACT implements MacroLike {

	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Joins this wrapper's references with the wrapped macro's, so caches in both, such as a
		// wrapped B782's power cache, are reached.
		ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_2R3W_BASE(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words,
			Bits bits, MM_2R3W_ABSTRACT actualMacro) {
		// Frequency, words and bits go to the parent separately from the wrapped macro and are not
		// compared with its values.
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return this.actualMacro.types();
	}

	public MacroDynamicPower getMacroDynamicPower() {
		return this.actualMacro.getMacroDynamicPower();
	}

	public String getActualAlgo() {
		// This names the wrapped macro's algorithm, for example 2R3W_B782, while getAlgo names
		// this wrapper.
		return this.actualMacro.getAlgo();
	}

	public String getAlgo() {
		return "2R3W_BASE";
	}

	public NumBanks getNumBanks() {
		return this.actualMacro.getNumBanks();
	}

	public Double getGateCount() {
		return this.actualMacro.getGateCount();
	}

	public Latency getNonFloppedLatency() {
		return this.actualMacro.getNonFloppedLatency();
	}

	private final MM_2R3W_ABSTRACT actualMacro;

}
