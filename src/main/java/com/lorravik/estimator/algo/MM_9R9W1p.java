/*
 * Wraps another 9R9W1p macro and forwards to it each query for types, power table, banks, gate
 * count and latency, while reporting its own fixed algorithm name. getActualAlgo exposes the
 * wrapped macro's name, so callers see both the generic label and the variant that supplies the
 * numbers. Equality and hashing depend only on the wrapped macro. The cleanup list joins this
 * object's refs with the wrapped macro's.
 */
package com.lorravik.estimator.algo;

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

import lombok.ToString;

import static com.lorravik.common.util.Utils.newArrList;

@ToString()
public class MM_9R9W1p extends MM_9R9W1p_ABSTRACT implements MacroLike {
	/**
	 * Delegate that answers every figure query. The constructor takes it as given.
	 */
	private final MM_9R9W1p_ABSTRACT actualMacro;
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		// Adds the delegate's refs so that its cached results reach cleanup too, not only this
		// wrapper's own refs.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}
    public MM_9R9W1p(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
									MM_9R9W1p_ABSTRACT actualMacro) {
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	public LinkedHashMap<String, Pair<Object, Integer>> types() { return actualMacro.types(); }
	public MacroDynamicPower getMacroDynamicPower() { return actualMacro.getMacroDynamicPower(); }
	/**
	 * Returns the delegate's getAlgo value, for example "9R9W1p_P509" when wrapping that variant.
	 */
	public String getActualAlgo() { return actualMacro.getAlgo(); }
	public String getAlgo() { return "9R9W1p"; }
	public NumBanks getNumBanks() { return actualMacro.getNumBanks(); }
	public Double getGateCount() { return actualMacro.getGateCount(); }
	public Latency getNonFloppedLatency() { return actualMacro.getNonFloppedLatency(); }

	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		// The instanceof test admits subclasses, and canEqual on the other object lets a subclass
		// refuse the match. Together they keep equality symmetric.
		if (!(o instanceof MM_9R9W1p))
			return false;
		final MM_9R9W1p other = (MM_9R9W1p) o;
		if (!other.canEqual(this))
			return false;
		final Object this$actualMacro = this.actualMacro;
		final Object other$actualMacro = other.actualMacro;
		if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro))
			return false;
		return true;
	}
	protected boolean canEqual(final Object other) {
		return other instanceof MM_9R9W1p;
	}
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $actualMacro = this.actualMacro;
		// The hash is 59 plus the delegate's hash, or 59 + 43 = 102 when the delegate is null.
		result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
		return result;
	}
}
