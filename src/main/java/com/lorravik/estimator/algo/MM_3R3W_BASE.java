/*
 * Wraps a concrete 3R3W implementation chosen elsewhere and forwards types, dynamic power, bank
 * count, gate count and non-flopped latency to it. getAlgo reports the fixed name "3R3W_BASE",
 * while getActualAlgo reports the wrapped macro's own algo name.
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
 * With callSuper false, the generated equals and hashCode use only this class's instance field,
 * actualMacro.
 */
@lombok.ToString
@lombok.EqualsAndHashCode(callSuper = false)
public class MM_3R3W_BASE extends MM_3R3W_ABSTRACT implements MacroLike {
	
	/**
	 * Target of every forwarded call; a null here fails on the first forwarded call.
	 */
	private final MM_3R3W_ABSTRACT actualMacro;
	
	@Override
	public java.util.List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Adds the wrapped macro's refs after the parent's, so one cleanup pass also reaches the
		// inner macro's caches.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}
	
	public MM_3R3W_BASE(AlgoRunner algoRunner, AlgoContext algoContext, 
		Frequency freq, Words w, Bits b, 
		MM_3R3W_ABSTRACT actualMacro
	) {
		super(algoRunner, algoContext, freq, w, b);
		this.actualMacro = actualMacro;
	}
	
	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return actualMacro.types(); }
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() { return actualMacro.getMacroDynamicPower(); }
	
	/**
	 * Reports the wrapped macro's algo name, so a wrapped MM_3R3W_B798 reports "3R3W_B798".
	 */
	@Override
	public String getActualAlgo() { return actualMacro.getAlgo(); }
	@Override	
	public String getAlgo() { return "3R3W_BASE"; }
	@Override
	public NumBanks getNumBanks() { return actualMacro.getNumBanks(); }
	@Override
	public Double getGateCount() { return actualMacro.getGateCount(); }
	@Override
	public Latency getNonFloppedLatency() { return actualMacro.getNonFloppedLatency(); }
	
}
