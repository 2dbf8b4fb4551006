/*
 * Wraps another 4Ror2R1Wor2W macro and reports the name "4Ror2R1Wor2W_MEMOIR", while forwarding
 * types, dynamic power, bank count, gate count and latency to the wrapped macro. getActualAlgo
 * gives the wrapped macro's own name. Frequency, words and bits go to the superclass independently
 * of the wrapped macro. Equality and hashing look only at the wrapped macro.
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

public class MM_4Ror2R1Wor2W_MEMOIR extends MM_4Ror2R1Wor2W_ABSTRACT implements MacroLike
{
	private final MM_4Ror2R1Wor2W_ABSTRACT actualMacro;
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Merges in the wrapped macro's references so a reset reaches its caches too, for example
		// the power cache when the delegate is MM_4Ror2R1Wor2W_A1000.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}
	
	public MM_4Ror2R1Wor2W_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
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
		return "4Ror2R1Wor2W_MEMOIR";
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
		if (!(o instanceof MM_4Ror2R1Wor2W_MEMOIR)) return false;
		final MM_4Ror2R1Wor2W_MEMOIR other = (MM_4Ror2R1Wor2W_MEMOIR) o;
		if (!other.canEqual(this)) return false;
		final Object this$actualMacro = this.actualMacro;
		final Object other$actualMacro = other.actualMacro;
		if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro))
			return false;
		return true;
	}

	@Override
	protected boolean canEqual(final Object other) {
		return other instanceof MM_4Ror2R1Wor2W_MEMOIR;
	}

	@Override
	public int hashCode() {
		// The result is 59 plus the delegate's hash, or 59 + 43 = 102 when the delegate is null,
		// which keeps it consistent with equals.
		final int PRIME = 59;
		int result = 1;
		final Object $actualMacro = this.actualMacro;
		result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "MM_4Ror2R1Wor2W_MEMOIR(actualMacro=" + this.actualMacro + ")";
	}
}
