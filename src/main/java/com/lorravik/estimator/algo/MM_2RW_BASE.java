/*
 * Forwards a 2RW macro's estimates to a wrapped MM_2RW_ABSTRACT implementation. Component types,
 * dynamic power, bank count, gate count and non-flopped latency all come from actualMacro. getAlgo
 * reports the fixed label "2RW_BASE", and getActualAlgo reports the wrapped macro's own label.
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

/**
 * Lombok's generated equals and hashCode cover only this class's own field, actualMacro, because
 * superclass fields are left out by default.
 */
@EqualsAndHashCode
@ToString
public class MM_2RW_BASE extends MM_2RW_ABSTRACT implements MacroLike {
	
	private final MM_2RW_ABSTRACT actualMacro;

	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Starts from the superclass's references and appends the wrapped macro's, so cleanup
		// before reporting also reaches state cached inside actualMacro.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}
	
	/**
	 * Wraps the macro that actually implements this 2RW base and delegates to it.
	 */
	public MM_2RW_BASE(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, MM_2RW_ABSTRACT actualMacro ) {
		super(_ar, _ax, f, w, b);
		this.actualMacro = actualMacro;
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return actualMacro.types();
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		return this.actualMacro.getMacroDynamicPower();
	}
	
	@Override
	public String getActualAlgo() {
		// Lets reports show which concrete algorithm stands behind the 2RW_BASE label.
		return this.actualMacro.getAlgo();
	}
	@Override
	public String getAlgo() {
		return "2RW_BASE";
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
		return actualMacro.getNonFloppedLatency();
	}

}
