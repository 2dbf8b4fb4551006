/*
 * Wraps another 3R1Ws macro under the label "3R1Ws_MEMOIR" and delegates types, dynamic power,
 * bank count, gate count and non-flopped latency to it unchanged. getActualAlgo exposes the
 * wrapped macro's name. Lombok equality ignores the superclass and compares only actualMacro, so
 * wrappers of equal macros compare equal.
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
public class MM_3R1Ws_MEMOIR extends MM_3R1Ws_ABSTRACT implements MacroLike {
	private final MM_3R1Ws_ABSTRACT actualMacro;
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Combines this object's refs with the wrapped macro's refs, so one cleanup pass reaches
		// the caches of both layers.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}	
	public MM_3R1Ws_MEMOIR(
			final AlgoRunner ar
			, final AlgoContext ax
			, final Frequency frequency
			, final Words words
			, final Bits bits
			, final MM_3R1Ws_ABSTRACT actualMacro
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
		// Returns the wrapped macro's own name, not this wrapper's label.
		return actualMacro.getAlgo();
	}
	@Override
	public String getAlgo() {return "3R1Ws_MEMOIR";}
	
	@Override public NumBanks getNumBanks() {return actualMacro.getNumBanks();}
	
	@Override public Double getGateCount() {return actualMacro.getGateCount();}
	
	@Override public Latency getNonFloppedLatency() {return actualMacro.getNonFloppedLatency();}

}
