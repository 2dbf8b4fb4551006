/*
 * Forwards all 1R2W1p queries to a held implementation: types, dynamic power, banks, gate count
 * and non-flopped latency. It names itself 1R2W1p through getAlgo. The superclass fixes the port
 * capability. Lombok equality with callSuper=false makes two instances equal exactly when their
 * held implementations are equal.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

@ToString @EqualsAndHashCode(callSuper=false)
public class MM_1R2W1p extends MM_1R2W1p_ABSTRACT implements MacroLike {

	/**
	 * Source of every forwarded value; stored unchecked, so a null only fails when a query is
	 * made.
	 */
	private final MM_1R2W1p_ABSTRACT actualMacro;

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Combines the parent's references with those of the held implementation in a new list.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_1R2W1p(AlgoRunner ar, AlgoContext _ax, Frequency frequency,
			   Words words, Bits bits, MM_1R2W1p_ABSTRACT actualMacro) {
		super(ar, _ax, frequency, words, bits);
		this.actualMacro       = actualMacro;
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
		// Gives the held implementation's algorithm name rather than the 1R2W1p label from
		// getAlgo.
		return actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		return "1R2W1p";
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
