/*
 * Wraps another 2Ror1W macro under the algorithm name "2Ror1W_MEMOIR" and passes every costing
 * query (types, dynamic power, bank count, gate count, non-flopped latency) straight to it.
 * getActualAlgo reveals which wrapped variant is in use. Equality, hashing and toString are
 * derived solely from the wrapped macro.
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

public class MM_2Ror1W_MEMOIR extends MM_2Ror1W_ABSTRACT implements MacroLike {
	private final MM_2Ror1W_ABSTRACT actualMacro;

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// The parent's refs come first, then every ref the wrapped macro lists, so its caches are
		// included in the result.
		ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_2Ror1W_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_2Ror1W_ABSTRACT actualMacro)
	{
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types(){
		return actualMacro.types();
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		return actualMacro.getMacroDynamicPower();
	}

	@Override
	public String getActualAlgo() {
		// Returns the delegate's getAlgo value, not "2Ror1W_MEMOIR".
		return actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		return "2Ror1W_MEMOIR";
	}

	@Override
	public NumBanks getNumBanks() {
		return this.actualMacro.getNumBanks();
	}

	@Override
	public Double getGateCount()
	{
		return this.actualMacro.getGateCount();
	}

	@Override
	public Latency getNonFloppedLatency() {
		return this.actualMacro.getNonFloppedLatency();
	}


	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof MM_2Ror1W_MEMOIR)) return false;
		final MM_2Ror1W_MEMOIR other = (MM_2Ror1W_MEMOIR) o;
		// The reverse canEqual check stops a subclass instance from being equal to this one in
		// only one direction.
		if (!other.canEqual(this)) return false;
		final Object this$actualMacro = this.actualMacro;
		final Object other$actualMacro = other.actualMacro;
		// A null wrapped macro matches only another null; otherwise the wrapped macros' equals
		// decides.
		if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof MM_2Ror1W_MEMOIR;
	}

	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $actualMacro = this.actualMacro;
		// The hash is 59 plus the wrapped macro's hash (or plus 43 when null); for example, a
		// wrapped hash of 10 yields 69.
		result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
		return result;
	}

	public String toString() {
		return "MM_2Ror1W_MEMOIR(actualMacro=" + this.actualMacro + ")";
	}
}
