/*
 * Wraps another 4R10W1p macro and forwards the type map, dynamic power, bank count, gate count and
 * latency queries to it, answering getAlgo with the fixed name "4R10W1p_MEMOIR". Lombok builds
 * equality and the string form over the wrapped macro only, so two wrappers are equal exactly when
 * their wrapped macros are equal.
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

@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_4R10W1p_MEMOIR extends MM_4R10W1p_ABSTRACT implements MacroLike {
	private final MM_4R10W1p_ABSTRACT actualMacro;

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Adds the wrapped macro's cache references to the superclass list, so clearing them
		// before reporting also resets the inner caches these delegated answers read.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_4R10W1p_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_4R10W1p_ABSTRACT actualMacro) {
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
		// Goes one level down to the wrapped macro's getAlgo: wrapping an MM_4R10W1p_P505 gives
		// "4R10W1p_P505", while getAlgo here stays "4R10W1p_MEMOIR".
		return actualMacro.getAlgo();
	}

	@Override public String getAlgo() { return "4R10W1p_MEMOIR"; }

	@Override public NumBanks getNumBanks() {
		return actualMacro.getNumBanks();
	}

	@Override public Double getGateCount() {
		return actualMacro.getGateCount();
	}

	@Override public Latency getNonFloppedLatency() {
		return actualMacro.getNonFloppedLatency();
	}
}
