/*
 * Wraps another 1R1RU macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it. getAlgo returns 1R1RU, and getActualAlgo returns the wrapped macro's
 * getAlgo. Equality and hashing depend only on the wrapped macro. allRefsToCleanupBeforeReporting
 * merges this object's references with those of the wrapped macro.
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

public class MM_1R1RU extends MM_1R1RU_ABSTRACT implements MacroLike {

	/**
	 * This field must be non-null for every forwarding method; only equals and hashCode handle a
	 * null value.
	 */
	private final MM_1R1RU_ABSTRACT actualMacro;
	
	
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
      	// Copies the superclass list before appending, then adds the wrapped macro's references.
      	List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
      	ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
      	return ret;
      }

	public MM_1R1RU(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R1RU_ABSTRACT actual) {
		super(ar, ax, frequency, words,bits);
		// The wrapped macro is stored as given, with no checks.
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
		return actualMacro.getAlgo();
	}
	
	@Override
	public String getAlgo() {
		return "1R1RU";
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
	    if (!(o instanceof MM_1R1RU)) return false;
	    final MM_1R1RU other = (MM_1R1RU) o;
	    // Checking canEqual on the other side keeps equality symmetric when a subclass narrows it.
	    if (!other.canEqual(this)) return false;
	    final Object this$actualMacro = this.actualMacro;
	    final Object other$actualMacro = other.actualMacro;
	    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
	    return true;
	}
	@Override
	protected boolean canEqual(final Object other) {
	    return other instanceof MM_1R1RU;
	}
	@Override
	public int hashCode() {
	    final int PRIME = 59;
	    int result = 1;
	    final Object $actualMacro = this.actualMacro;
	    // Yields 59 plus the wrapped macro's hash, or 102 when the wrapped macro is null.
	    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
	    return result;
	}
	@Override
	public String toString() {
	    return "MM_1R1RU(actualMacro=" + this.actualMacro + ")";
	}
}
