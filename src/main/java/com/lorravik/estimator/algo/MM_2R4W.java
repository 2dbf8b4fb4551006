/*
 * A 2R4W macro that forwards to a wrapped MM_2R4W_ABSTRACT implementation. It reports its own algo
 * name as 2R4W, while getActualAlgo returns the wrapped macro's name. Types, dynamic power, bank
 * count, gate count and non-flopped latency all come straight from actualMacro. Lombok builds
 * equals, hashCode and toString from this class's field only, ignoring the parent's state.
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

@ToString(callSuper=false)
@EqualsAndHashCode(callSuper=false)
public class MM_2R4W extends MM_2R4W_ABSTRACT implements MacroLike {

	@Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Combines the parent's references with those of the wrapped macro, so the returned list
		// also covers the caches held by actualMacro.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	/**
	 * The wrapped implementation that supplies every figure this macro reports.
	 */
	private final MM_2R4W_ABSTRACT actualMacro;

	public MM_2R4W(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_2R4W_ABSTRACT actualMacro) {
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return actualMacro.types(); }

	@Override public MacroDynamicPower getMacroDynamicPower() { return actualMacro.getMacroDynamicPower(); }

	/**
	 * Unlike getAlgo, this returns the wrapped implementation's name rather than the fixed 2R4W
	 * label.
	 */
	@Override public String getActualAlgo() { return actualMacro.getAlgo(); }

	@Override public String getAlgo() { return "2R4W"; }

	@Override public NumBanks getNumBanks() { return actualMacro.getNumBanks(); }

	@Override public Double getGateCount() { return actualMacro.getGateCount(); }

	@Override public Latency getNonFloppedLatency() { return actualMacro.getNonFloppedLatency(); }
}
