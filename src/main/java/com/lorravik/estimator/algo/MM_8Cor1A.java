/*
 * Wraps another 8Cor1A-family macro and delegates types, dynamic power, bank count, gate count and
 * latency to it, while getAlgo always reports "8Cor1A" and getActualAlgo gives the wrapped macro's
 * name. Equality and hashing depend only on the wrapped macro.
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

public class MM_8Cor1A extends MM_8Cor1A_ABSTRACT implements MacroLike {
	private final MM_8Cor1A_ABSTRACT actualMacro;
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		final List<AtomicReference<?>> ret=Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// The superclass's refs come first, then the wrapped macro's, so cached state in both
		// layers is listed together.
		ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_8Cor1A(final AlgoRunner ar,final AlgoContext ax,final Frequency frequency,final Words words,final Bits bits,final MM_8Cor1A_ABSTRACT actualMacro) {
		super(ar,ax,frequency,words,bits);
		this.actualMacro=actualMacro;
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return actualMacro.types();
	}
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		return this.actualMacro.getMacroDynamicPower();
	}

	@Override
	public String getActualAlgo() {
		// Wrapping an MM_8Cor1A_C80 gives "8Cor1A_C80" here, while getAlgo stays "8Cor1A".
		return this.actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		return "8Cor1A";
	}
	
	@Override
	public NumBanks getNumBanks() {
		return this.actualMacro.getNumBanks();
	}

	@Override
	public Double getGateCount() {
		return this.actualMacro.getGateCount();
	}

	@Override
	public Latency getNonFloppedLatency() {
		return this.actualMacro.getNonFloppedLatency();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof MM_8Cor1A)) return false;
		final MM_8Cor1A other = (MM_8Cor1A)o;
		// canEqual lets a subclass that overrides it refuse equality, keeping equals symmetric
		// across the hierarchy.
		if (!other.canEqual(this)) return false;
		final Object this$actualMacro = this.actualMacro;
		final Object other$actualMacro = other.actualMacro;
		if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
		return true;
	}

	@Override
	protected boolean canEqual(Object other) {
		return other instanceof MM_8Cor1A;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $actualMacro = this.actualMacro;
		// With a null actualMacro the hash is 1·59 + 43 = 102; otherwise it is 59 plus the wrapped
		// macro's hash.
		result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "MM_8Cor1A(actualMacro=" + this.actualMacro + ")";
	}
}
