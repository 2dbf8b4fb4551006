/*
 * Reports itself as algorithm "2R1W3M2D" and forwards types, dynamic power, bank count, gate count
 * and non-flopped latency to a wrapped MM_2R1W3M2D_ABSTRACT, whose own name getActualAlgo returns.
 * Its cleanup list joins its own references with the wrapped macro's, so a single reset clears
 * both.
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

/**
 * With callSuper false, Lombok compares and hashes only actualMacro, so wrappers around equal
 * macros are equal.
 */
@lombok.EqualsAndHashCode(callSuper = false)
@lombok.ToString
public class MM_2R1W3M2D extends MM_2R1W3M2D_ABSTRACT implements MacroLike {

	// To allow resetting on invalidation
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		// Every query here is answered by the delegate, so its references must be included for a
		// reset to reach any value the delegate caches.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	// Type specific indirection fields and methods
	private final MM_2R1W3M2D_ABSTRACT actualMacro;

	public MM_2R1W3M2D(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
			MM_2R1W3M2D_ABSTRACT actualMacro) {
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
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
		return "2R1W3M2D";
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
