/*
 * Wraps another 2R2W1p macro and forwards structural and cost queries to it, while reporting its
 * own algorithm name. Types, dynamic power, bank count, gate count and non-flopped latency all
 * come straight from the wrapped macro. getAlgo answers the fixed label, and getActualAlgo exposes
 * the delegate's label.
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
public class MM_2R2W1p extends MM_2R2W1p_ABSTRACT implements MacroLike {

	/**
	 * Supplies every figure this wrapper reports; it is set once in the constructor and
	 * dereferenced on each forwarded call, so it has to be non-null.
	 */
	private final MM_2R2W1p_ABSTRACT actualMacro;

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Cached references from this object and from the delegate are merged into one list, so a
		// cleanup pass before reporting resets both levels.
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_2R2W1p(final AlgoRunner ar, final AlgoContext ax, final Frequency frequency, final Words words,
			final Bits bits, final MM_2R2W1p_ABSTRACT actualMacro) {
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
		return "2R2W1p";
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
