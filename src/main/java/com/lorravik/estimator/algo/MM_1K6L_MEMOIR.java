/*
 * Wraps another 1K6L macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it, while reporting its own algorithm name. Equality and hashing depend
 * only on the wrapped macro. The cleanup reference list merges this object's own references with
 * those of the wrapped macro. If the wrapped macro is null, the forwarding methods throw
 * NullPointerException, although equals and hashCode accept a null wrapped macro.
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

/**
 * Delegates to the actual 1K6L macro implementation.
 */
public class MM_1K6L_MEMOIR extends MM_1K6L_ABSTRACT implements MacroLike {

	private final MM_1K6L_ABSTRACT actualMacro;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
      	// Lists this object's references first and then the wrapped macro's, so the wrapped
      	// macro's caches are included, such as the dynamic power of an MM_1K6L_A114.
      	List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
      	ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
      	return ret;
      }

	public MM_1K6L_MEMOIR(final AlgoRunner ar, final AlgoContext ax, final Frequency frequency, final Words words, final Bits bits, MM_1K6L_ABSTRACT actual) {
		super(ar, ax, frequency, words,bits);
		actualMacro = actual;
	}

	@Override
	public LinkedHashMap<String,Utils.Pair<Object,Integer> > types() {
		return actualMacro.types();
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		return actualMacro.getMacroDynamicPower();
	}

	@Override
	public String getActualAlgo() {
		// Reports the wrapped macro's getAlgo, for example 1K6L_A114 when wrapping an
		// MM_1K6L_A114, whereas getAlgo names this wrapper.
		return actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		return "1K6L_MEMOIR";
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
	    if (!(o instanceof MM_1K6L_MEMOIR)) return false;
	    final MM_1K6L_MEMOIR other = (MM_1K6L_MEMOIR) o;
	    // Checking the other object's canEqual keeps equality symmetric when a subclass is
	    // involved.
	    if (!other.canEqual(this)) return false;
	    final Object this$actualMacro = this.actualMacro;
	    final Object other$actualMacro = other.actualMacro;
	    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
	    return true;
	}
	@Override
	protected boolean canEqual(final Object other) {
	    return other instanceof MM_1K6L_MEMOIR;
	}
	@Override
	public int hashCode() {
	    final int PRIME = 59;
	    int result = 1;
	    final Object $actualMacro = this.actualMacro;
	    // The result is 59 times 1 plus the wrapped macro's hash, or 59 + 43 = 102 when the
	    // wrapped macro is null.
	    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
	    return result;
	}
	@Override
	public String toString() {
	    return "MM_1K6L_MEMOIR(actualMacro=" + this.actualMacro + ")";
	}

}
