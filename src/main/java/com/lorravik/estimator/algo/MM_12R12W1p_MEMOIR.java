/*
 * Macro that reports itself as algorithm 12R12W1p_MEMOIR and forwards types, dynamic power, bank
 * count, gate count and non-flopped latency to a wrapped macro of port capability 12R12W1p.
 * getActualAlgo exposes the wrapped algorithm's name, so callers can see which concrete algorithm
 * stands behind this name.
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

@SuppressWarnings("serial")
@ToString
@EqualsAndHashCode(callSuper=false)
public class MM_12R12W1p_MEMOIR extends MM_12R12W1p_ABSTRACT
		implements MacroLike {
	/**
	 * Set once in the constructor; Lombok's equals and hashCode, with callSuper=false, use only
	 * this field, and the generated toString includes it.
	 */
	private final MM_12R12W1p_ABSTRACT actualMacro;

	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// The result lists this macro's own references from the superclass first, then the wrapped
		// macro's.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_12R12W1p_MEMOIR(AlgoRunner algoRunner, AlgoContext algoContext,
			Frequency frequency, Words words, Bits bits,
			MM_12R12W1p_ABSTRACT actualMacro) {
		super(algoRunner, algoContext, frequency, words, bits);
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

	public String getActualAlgo() {
		return actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		// Differs from getActualAlgo, which returns the wrapped macro's algorithm name instead.
		return "12R12W1p_MEMOIR";
	}

	public NumBanks getNumBanks() {
		return actualMacro.getNumBanks();
	}

	public Double getGateCount() {
		return actualMacro.getGateCount();
	}

	public Latency getNonFloppedLatency() {
		return actualMacro.getNonFloppedLatency();
	}

}
