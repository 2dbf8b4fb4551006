/*
 * Wraps any 4R4W1p implementation under the fixed algo name "4R4W1p". Types, dynamic power, bank
 * count, gate count and non-flopped latency all come from the wrapped macro. The wrapped macro's
 * own getAlgo is reported as the actual algo. Lombok builds equals, hashCode and toString from
 * actualMacro alone, leaving out the superclass.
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

/**
 * The Class MM_4R4W1p.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_4R4W1p extends MM_4R4W1p_ABSTRACT implements MacroLike {
	/**
	 * Every forwarding method dereferences this, so it must be supplied non-null.
	 */
	private final MM_4R4W1p_ABSTRACT actualMacro;
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Appends the delegate's references to the parent's list so the delegate's caches are
		// reported too.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}
	
	/**
	 * Instantiates a new MM_4R4W1p Macro.
	 *
	 * @param frequency the frequency
	 * @param words the words
	 * @param bits the bits
	 * @param actualMacro the macro all calls are delegated to
	 */
	public MM_4R4W1p(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_4R4W1p_ABSTRACT actualMacro) {
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { 	return actualMacro.types(); }	
	@Override public MacroDynamicPower getMacroDynamicPower() {			return actualMacro.getMacroDynamicPower(); }

	/**
	 * Returns the delegate's getAlgo, which may itself be another wrapper's fixed name.
	 */
	@Override	public String getActualAlgo() 							{ return actualMacro.getAlgo(); }
	@Override 	public String getAlgo() 								{ return "4R4W1p"; }

	@Override public NumBanks getNumBanks()								{ return actualMacro.getNumBanks();	}
	@Override public Double getGateCount()								{ return actualMacro.getGateCount();	}
	@Override public Latency getNonFloppedLatency() 					{ return actualMacro.getNonFloppedLatency(); }	
}
