/*
 * Wraps another 4Ror2R1Wor2W macro and forwards types, dynamic power, bank count, gate count and
 * latency to it. It reports its own algorithm name, "4Ror2R1Wor2W", and exposes the wrapped
 * macro's name through getActualAlgo. Frequency, words and bits go to the superclass constructor
 * separately from the wrapped macro. Equality and hashing depend on the wrapped macro alone.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

public class MM_4Ror2R1Wor2W extends MM_4Ror2R1Wor2W_ABSTRACT implements MacroLike
{
	private final MM_4Ror2R1Wor2W_ABSTRACT actualMacro;
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Combines this object's references with the wrapped macro's, so clearing them also resets
		// any caches the delegate registers, such as its dynamic-power cache.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}
	
	public MM_4Ror2R1Wor2W(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
			MM_4Ror2R1Wor2W_ABSTRACT actualMacro){
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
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
		return "4Ror2R1Wor2W";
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
		if (!(o instanceof MM_4Ror2R1Wor2W)) return false;
		final MM_4Ror2R1Wor2W other = (MM_4Ror2R1Wor2W) o;
		if (!other.canEqual(this)) return false;
		final Object this$actualMacro = this.actualMacro;
		final Object other$actualMacro = other.actualMacro;
		if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro))
			return false;
		return true;
	}

	@Override
	protected boolean canEqual(final Object other) {
		return other instanceof MM_4Ror2R1Wor2W;
	}

	@Override
	public int hashCode() {
		// With a null actualMacro the result is 59·1 + 43 = 102; otherwise it is 59 plus the
		// delegate's hash, which keeps it consistent with equals.
		final int PRIME = 59;
		int result = 1;
		final Object $actualMacro = this.actualMacro;
		result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "MM_4Ror2R1Wor2W(actualMacro=" + this.actualMacro + ")";
	}
}
