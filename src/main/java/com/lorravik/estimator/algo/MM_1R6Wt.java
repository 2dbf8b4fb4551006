/*
 * Wraps another 1R6Wt variant under the name 1R6Wt and forwards the type map, dynamic power, bank
 * count, gate count and non-flopped latency to it. getAlgo names the wrapper, while getActualAlgo
 * returns the wrapped variant's own name. Equality and the hash are decided by the wrapped macro
 * alone.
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
public class MM_1R6Wt extends MM_1R6Wt_ABSTRACT implements MacroLike {

	/**
	 * Target of every delegating call below; it also supplies the name returned by getActualAlgo.
	 */
	private final MM_1R6Wt_ABSTRACT actualMacro;

	/**
	 * Concatenates the inherited references with the wrapped macro's list, so its cached power is
	 * also reported for cleanup.
	 */
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_1R6Wt(AlgoRunner ar, AlgoContext ax,
			Frequency frequency, Words words, Bits bits,
			MM_1R6Wt_ABSTRACT actualMacro) {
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
		return "1R6Wt";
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
		if (!(o instanceof MM_1R6Wt)) return false;
		MM_1R6Wt other = (MM_1R6Wt) o;
		if (!other.canEqual(this)) return false;
		Object this$actualMacro = this.actualMacro;
		Object other$actualMacro = other.actualMacro;
		// Equal when both wrapped macros are null or when they compare equal by their own equals.
		if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof MM_1R6Wt;
	}

	@Override
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		Object $actualMacro = this.actualMacro;
		// Mirrors equals: 59 + h for a wrapped macro with hash h, or 102 when it is null.
		result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
		return result;
	}
}
