/*
 * Wraps another 1R1W macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it, while reporting its own algo name; getActualAlgo returns the wrapped
 * macro's name instead.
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
 * With callSuper=false, Lombok bases equals and hashCode on actualMacro alone, so two wrappers are
 * equal when their wrapped macros are.
 */
@lombok.ToString
@lombok.EqualsAndHashCode(callSuper=false)
public class MM_1R1W_BASE extends MM_1R1W_ABSTRACT implements MacroLike {
	final private MM_1R1W_ABSTRACT actualMacro;

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Adds the wrapped macro's references, so clearing before reporting also reaches the
		// caches held inside it.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_1R1W_BASE(final AlgoRunner ar, final AlgoContext ax, final Frequency frequency,
			final Words words, final Bits bits, final MM_1R1W_ABSTRACT actualMacro) {
		// The parent gets this wrapper's own frequency, words and bits; nothing here checks that
		// they match actualMacro's.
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

	@Override
	public String getAlgo() {
		return "1R1W_BASE";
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
