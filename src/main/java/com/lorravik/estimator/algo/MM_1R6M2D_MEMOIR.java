/*
 * Presents the 1R6M2D capability under the name "1R6M2D_MEMOIR" and forwards every estimate to the
 * MM_1R6M2D_ABSTRACT given to the constructor. The forwarded estimates are types, dynamic power,
 * bank count, gate count and non-flopped latency. getActualAlgo exposes the delegate's own name,
 * and the cleanup list merges this object's references with the delegate's.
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
import lombok.NonNull;
import lombok.ToString;

/**
 * Wrapper that reports itself as the "1R6M2D_MEMOIR" algorithm and delegates
 * all estimates to the concrete macro it wraps.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1R6M2D_MEMOIR extends MM_1R6M2D_ABSTRACT implements MacroLike {

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Includes the delegate's references, so resetting the list before reporting also reaches
		// state cached inside the wrapped macro.
		ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	/**
	 * Lombok's equals and hashCode are built from this field alone (callSuper = false), so two
	 * wrappers compare equal when their delegates do.
	 */
	@NonNull
	private final MM_1R6M2D_ABSTRACT actualMacro;

	public MM_1R6M2D_MEMOIR(
			AlgoRunner ar,
			AlgoContext ax,
			Frequency frequency,
			Words words,
			Bits bits,

			MM_1R6M2D_ABSTRACT actualMacro
	) {

		super(ar, ax, frequency, words, bits);

		this.actualMacro = actualMacro;
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return this.actualMacro.types();
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		return this.actualMacro.getMacroDynamicPower();
	}

	@Override
	public String getActualAlgo() {
		// Gives the delegate's getAlgo, for example "1R6M2D_M62" for an M62 delegate, which
		// differs from this class's own "1R6M2D_MEMOIR".
		return this.actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		return "1R6M2D_MEMOIR";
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

}
