/*
 * Wraps another 2W1RUc macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it, while reporting its own algo name. getActualAlgo returns the wrapped
 * macro's algo name, so callers can see which implementation stands behind the wrapper.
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
 * With callSuper=false, the generated equality and hash use only actualMacro, so two wrappers are
 * equal exactly when their wrapped macros are equal.
 */
@ToString
@EqualsAndHashCode(callSuper=false)
public class MM_2W1RUc_MEMOIR extends MM_2W1RUc_ABSTRACT implements MacroLike {
	
	private final MM_2W1RUc_ABSTRACT actualMacro;
	
	@Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Joins the wrapper's own references with the wrapped macro's, so resetting before
		// reporting also reaches the caches held inside actualMacro.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}
	
	public MM_2W1RUc_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency f, Words w, Bits b, MM_2W1RUc_ABSTRACT actualMacro) {
		super(ar, ax, f, w, b);
		
		this.actualMacro = actualMacro;
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return actualMacro.types();
	}

	@Override public MacroDynamicPower getMacroDynamicPower() {
		return actualMacro.getMacroDynamicPower();
	}

	@Override public String getActualAlgo() {
		return actualMacro.getAlgo();
	}

	@Override public String getAlgo() {
		return "2W1RUc_MEMOIR";
	}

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
