/*
 * Presents the 1R6M2D port capability under the algorithm name "1R6M2D", but reads every estimate
 * from the MM_1R6M2D_ABSTRACT passed to the constructor. Those estimates are types, dynamic power,
 * bank count, gate count and non-flopped latency. getActualAlgo reports the wrapped macro's own
 * name, so callers can tell which implementation produced the numbers.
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
 * Wrapper that reports itself as the "1R6M2D" algorithm and delegates all
 * estimates to the concrete macro it wraps.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1R6M2D extends MM_1R6M2D_ABSTRACT implements MacroLike {

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Appending the delegate's references means that resetting this list before reporting also
		// reaches state held inside the wrapped macro, such as the dynamic-power cache of an M62.
		ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	/**
	 * Lombok's generated equals and hashCode use this field and skip the superclass (callSuper =
	 * false), so two such wrappers are equal exactly when their delegates are equal.
	 */
	@NonNull
	private final MM_1R6M2D_ABSTRACT actualMacro;

	public MM_1R6M2D(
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
		// Wrapping an MM_1R6M2D_M62 makes this return "1R6M2D_M62", while getAlgo still answers
		// "1R6M2D".
		return this.actualMacro.getAlgo();
	}

	@Override
	public String getAlgo() {
		return "1R6M2D";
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
