/*
 * Presents an underlying 2R1W macro under the fixed name "2R1W". Only frequency, words and bits
 * reach the superclass. Every cost query (types, dynamic power, banks, gates, non-flopped latency)
 * is answered by the wrapped macro, and getActualAlgo returns that macro's own name.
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
 * Lombok compares and hashes only actualMacro here, since callSuper is false and it is the only
 * field.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_2R1W extends MM_2R1W_ABSTRACT implements MacroLike {

	private final MM_2R1W_ABSTRACT actualMacro;

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Combines the superclass references with the wrapped macro's references into one list.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_2R1W(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
			MM_2R1W_ABSTRACT actualMacro) {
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
		// The wrapped macro's getAlgo, so this can name a concrete variant while getAlgo stays
		// "2R1W".
		return actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		return "2R1W";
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
