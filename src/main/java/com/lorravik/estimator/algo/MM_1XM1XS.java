/*
 * Wraps a 1XM1XS macro and reports the algorithm name 1XM1XS. Types, dynamic power, bank count,
 * gate count and non-flopped latency all come from the wrapped macro. Lombok builds equality,
 * hashing and toString from actualMacro alone, because callSuper is false.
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

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1XM1XS extends MM_1XM1XS_ABSTRACT implements MacroLike {
	private final MM_1XM1XS_ABSTRACT actualMacro; 
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Adds the wrapped macro's references, so a caller clearing this list also resets the
		// inner caches.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_1XM1XS(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1XM1XS_ABSTRACT actualMacro) {
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}
	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return actualMacro.types();
	}
	@Override public MacroDynamicPower getMacroDynamicPower() {
		return actualMacro.getMacroDynamicPower();
	}
	/**
	 * getAlgo names this wrapper, while getActualAlgo reports the algorithm of the wrapped macro
	 * that supplies the numbers.
	 */
	@Override public String getActualAlgo() { return actualMacro.getAlgo(); }
	@Override public String getAlgo() { return "1XM1XS"; }
	@Override public NumBanks getNumBanks() { return actualMacro.getNumBanks(); }
	@Override public Double getGateCount() { return actualMacro.getGateCount(); }
	@Override public Latency getNonFloppedLatency() {
		return actualMacro.getNonFloppedLatency();
	}

}
