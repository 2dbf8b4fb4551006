/*
 * Wraps another 2R1RW macro and shows it under the fixed label "2R1RW". Frequency, words and bits
 * go to the superclass. Types, dynamic power, bank count, gate count and non-flopped latency all
 * come from the wrapped macro, and getActualAlgo names the implementation underneath.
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
 * Lombok builds equals and hashCode from this class's own fields only, so two wrappers are equal
 * exactly when their wrapped macros are equal.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_2R1RW extends MM_2R1RW_ABSTRACT implements MacroLike {

	private final MM_2R1RW_ABSTRACT actualMacro;

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Merges the superclass references with the wrapped macro's own list, so state cached
		// inside the delegate is included as well.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_2R1RW(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
			MM_2R1RW_ABSTRACT actualMacro) {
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

	/**
	 * If the wrapped macro is an MM_2R1RW_XR, this returns "2R1RW_XR" while getAlgo still returns
	 * "2R1RW".
	 */
	@Override
	public String getActualAlgo() {
		return actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		return "2R1RW";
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
