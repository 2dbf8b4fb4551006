/*
 * Wraps another three-read, one-write macro and forwards types, dynamic power, bank count, gate
 * count and non-flopped latency to it. It changes only the name: getAlgo returns its own label,
 * while getActualAlgo reports the wrapped macro's name. Lombok equality skips the superclass and
 * compares only actualMacro, so two wrappers are equal exactly when their wrapped macros are
 * equal.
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

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper=false)
public class MM_3R1W_MEMOIR extends MM_3R1W_ABSTRACT implements MacroLike {
	private final MM_3R1W_ABSTRACT actualMacro;
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Adds the wrapped macro's refs after this object's own refs, so the cached values held
		// inside actualMacro are also on the cleanup list.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}
	public MM_3R1W_MEMOIR(
			final AlgoRunner ar
			, final AlgoContext ax
			, final Frequency frequency
			, final Words words
			, final Bits bits
			, final MM_3R1W_ABSTRACT actualMacro
			) {
		super(ar, ax, frequency, words, bits);
		this.actualMacro=actualMacro;
	}

	@Override public LinkedHashMap<String,Pair<Object,Integer>> types() {return actualMacro.types();}

	public MacroDynamicPower getMacroDynamicPower() {

		return actualMacro.getMacroDynamicPower();
	}


	@Override
	public String getActualAlgo() {
		// Reports the wrapped macro's getAlgo, so callers see the algorithm that actually computes
		// the figures.
		return actualMacro.getAlgo();
	}
	@Override
	public String getAlgo() {return "3R1W_MEMOIR";}
	
	@Override public NumBanks getNumBanks() {return actualMacro.getNumBanks();}
	
	@Override public Double getGateCount() {return actualMacro.getGateCount();}
	
	@Override public Latency getNonFloppedLatency() {return actualMacro.getNonFloppedLatency();}

}
