/*
 * Wraps another 1R6W variant under the name 1R6W_MEMOIR and forwards the type map, dynamic power,
 * bank count, gate count and non-flopped latency to it. Only getAlgo answers for the wrapper
 * itself, while getActualAlgo reports the wrapped macro's name. Equality and the hash depend
 * solely on the wrapped macro.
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

import lombok.ToString;

@ToString(callSuper = false)
public class MM_1R6W_MEMOIR extends MM_1R6W_ABSTRACT implements MacroLike {

	/**
	 * The variant that does the real computation; every delegating method below calls it, so it
	 * must be set before any of them is used.
	 */
	private final MM_1R6W_ABSTRACT actualMacro;

	/**
	 * Joins the wrapper's inherited references with the wrapped macro's, so the wrapped power
	 * cache is also reported for cleanup.
	 */
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_1R6W_MEMOIR(AlgoRunner ar, AlgoContext ax,
			Frequency frequency, Words words, Bits bits,
			MM_1R6W_ABSTRACT actualMacro) {
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return actualMacro.types();
	}

	public MacroDynamicPower getMacroDynamicPower() {
		return actualMacro.getMacroDynamicPower();
	}

	public String getActualAlgo() {
		return actualMacro.getAlgo();
	}

	public String getAlgo() {
		return "1R6W_MEMOIR";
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

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof MM_1R6W_MEMOIR)) return false;
		MM_1R6W_MEMOIR other = (MM_1R6W_MEMOIR) o;
		if (!other.canEqual(this)) return false;
		Object this$actualMacro = this.actualMacro;
		Object other$actualMacro = other.actualMacro;
		// Null-tolerant comparison: two wrappers are equal when both wrapped macros are null or
		// when the wrapped macros are equal by their own equals.
		if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof MM_1R6W_MEMOIR;
	}

	@Override
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		Object $actualMacro = this.actualMacro;
		// With a wrapped macro whose hash is h the result is 59 + h; a null wrapped macro gives 59
		// + 43 = 102.
		result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
		return result;
	}
}
