/*
 * Wraps a chosen MM_3R1RW_ABSTRACT and reports it under the algorithm name "3R1RW_MEMOIR". Types,
 * dynamic power, bank count, gate count and non-flopped latency all come from the wrapped macro.
 * It matches MM_3R1RW member for member except for the string getAlgo returns.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;

import com.lorravik.common.util.Utils.Pair;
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
 * Two instances are equal when their wrapped macros are equal, whatever frequency, words or bits
 * the superclass holds.
 */
@EqualsAndHashCode(callSuper=false)
@ToString
public
class MM_3R1RW_MEMOIR extends MM_3R1RW_ABSTRACT implements MacroLike {
	private final MM_3R1RW_ABSTRACT actualMacro;
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Merges this object's cleanup references with the delegate's, because the delegate
		// computes and holds the actual results.
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_3R1RW_MEMOIR(AlgoRunner _ar,
				    AlgoContext _ax,
				    Frequency frequency,
				    Words words,
				    Bits bits,
				    MM_3R1RW_ABSTRACT actualMacro) {
		super(_ar, _ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	@Override public LinkedHashMap<String, Pair<Object, Integer>> types() { return actualMacro.types(); }

	@Override public MacroDynamicPower getMacroDynamicPower() { return actualMacro.getMacroDynamicPower(); }

	/**
	 * This returns the wrapped macro's getAlgo rather than its getActualAlgo, so a nested wrapper
	 * shows only one level of naming.
	 */
	@Override public String getActualAlgo() { return actualMacro.getAlgo(); }

	@Override public String getAlgo() {return "3R1RW_MEMOIR";}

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
