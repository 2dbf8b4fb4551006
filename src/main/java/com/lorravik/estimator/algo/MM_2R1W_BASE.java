/*
 * Wraps another 2R1W macro, actualMacro, and forwards types, power, banks, gate count and latency
 * to it, while reporting its own algo name, "2R1W_BASE". getActualAlgo exposes the wrapped macro's
 * name. Lombok generates equals and hashCode from this class's own fields only, which here means
 * actualMacro.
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
public class MM_2R1W_BASE extends MM_2R1W_ABSTRACT implements MacroLike {

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Merges the wrapped macro's refs into the list so that its cached power table is cleared
		// as well.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	private final MM_2R1W_ABSTRACT actualMacro;

	public MM_2R1W_BASE(

			AlgoRunner ar,

			AlgoContext ax,

			Frequency frequency,

			Words words, Bits bits,

			MM_2R1W_ABSTRACT actualMacro) {

		super(ar,ax,frequency, words, bits);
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
	 * Returns the wrapped macro's getAlgo, not this wrapper's label.
	 */
	@Override
	public String getActualAlgo() {
		return actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		return "2R1W_BASE";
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
		// Any latency that actualMacro adds is passed through unchanged.
		return actualMacro.getNonFloppedLatency();
	}
}
