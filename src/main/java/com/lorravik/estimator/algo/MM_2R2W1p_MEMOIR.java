/*
 * Works the same way as the MM_2R2W1p wrapper but is labelled "2R2W1p_MEMOIR". Every cost and
 * structure query goes to the wrapped macro, and only getAlgo answers with this class's own label.
 * Callers that need the label of the implementation doing the work use getActualAlgo.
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
public class MM_2R2W1p_MEMOIR extends MM_2R2W1p_ABSTRACT implements MacroLike {

	/**
	 * Source of all figures this class reports; it is dereferenced on every forwarded call, so it
	 * must be given non-null.
	 */
	private final MM_2R2W1p_ABSTRACT actualMacro;

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Merges this object's cleanup references with the delegate's, so resetting before
		// reporting clears caches held by both.
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return actualMacro.types();
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		return actualMacro.getMacroDynamicPower();
	}

	public MM_2R2W1p_MEMOIR(final AlgoRunner ar, final AlgoContext ax, final Frequency frequency, final Words words,
			final Bits bits, final MM_2R2W1p_ABSTRACT actualMacro) {
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	@Override
	public String getActualAlgo() {
		// Returns the delegate's own getAlgo; a P605 delegate, for example, gives "2R2W1p_P605"
		// here while getAlgo still says "2R2W1p_MEMOIR".
		return actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		return "2R2W1p_MEMOIR";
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
