/*
 * Lets another 1R2M-capable macro stand in as a plain "1R2M" macro. getAlgo supplies its own
 * identity. Types, dynamic power, bank count, gate count and non-flopped latency are read straight
 * from actualMacro. The frequency, words and bits passed to the superclass are never checked
 * against those of actualMacro. Equality, hash code and text form depend only on actualMacro.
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

//MemoirMacro 
public class MM_1R2M extends MM_1R2M_ABSTRACT implements MacroLike {

	/**
	 * Inner macro that each estimate query is forwarded to. If it is null, those forwarding
	 * methods throw NullPointerException, but equals and hashCode still handle it.
	 */
	private final MM_1R2M_ABSTRACT actualMacro;

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// The superclass's references come first, then the inner macro's, so the returned list
		// also covers references held by actualMacro.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_1R2M(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R2M_ABSTRACT actualMacro) {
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
		return actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		return "1R2M";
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

	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof MM_1R2M)) return false;
		final MM_1R2M other = (MM_1R2M) o;
		// Asking the other object's canEqual keeps the check symmetric when a subclass narrows
		// canEqual.
		if (!other.canEqual(this)) return false;
		final java.lang.Object this$actualMacro = this.actualMacro;
		final java.lang.Object other$actualMacro = other.actualMacro;
		if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof MM_1R2M;
	}

	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final java.lang.Object $actualMacro = this.actualMacro;
		// With a null actualMacro the result is 1*59+43 = 102; otherwise it is 59 plus the inner
		// hash code.
		result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
		return result;
	}

	public java.lang.String toString() {
		return "MM_1R2M(actualMacro=" + this.actualMacro + ")";
	}

}
