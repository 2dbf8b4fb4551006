/*
 * Wraps another 4R1W macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it. It reports "4R1W" as its own algo name and the wrapped macro's algo
 * name as the actual algo. Because actualMacro is the only field and callSuper is false, Lombok's
 * equals and hashCode compare only the wrapped macro.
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

@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_4R1W extends MM_4R1W_ABSTRACT implements MacroLike
{
	/**
	 * Every computed value comes from this macro, so it must be non-null before any of the
	 * forwarding methods are called.
	 */
	private final MM_4R1W_ABSTRACT actualMacro;

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		// Joins this object's refs with the wrapped macro's, so cleanup before reporting also
		// reaches the wrapped macro's caches.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	public MM_4R1W(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
			MM_4R1W_ABSTRACT actualMacro)
	{
		super(ar, ax, frequency, words, bits);
		this.actualMacro = actualMacro;
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
	{
		return actualMacro.types();
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower()
	{
		return actualMacro.getMacroDynamicPower();
	}

	@Override
	public String getActualAlgo()
	{
		// Uses the wrapped macro's getAlgo, not its getActualAlgo, so only one level of wrapping
		// is exposed.
		return actualMacro.getAlgo();
	}

	@Override
	public String getAlgo()
	{
		return "4R1W";
	}

	@Override
	public NumBanks getNumBanks()
	{
		return actualMacro.getNumBanks();
	}

	@Override
	public Double getGateCount()
	{
		return actualMacro.getGateCount();
	}

	@Override
	public Latency getNonFloppedLatency()
	{
		return actualMacro.getNonFloppedLatency();
	}
}
