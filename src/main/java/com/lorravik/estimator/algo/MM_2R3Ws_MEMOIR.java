/*
 * Presents a 2R3Ws macro under the name "2R3Ws_MEMOIR" and forwards types, dynamic power, bank
 * count, gate count and latency to a wrapped MM_2R3Ws_ABSTRACT implementation. getActualAlgo gives
 * the wrapped macro's name. Cleanup references include the delegate's, so its caches are cleared
 * with this object's. Equality and hashing depend only on the delegate.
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

public class MM_2R3Ws_MEMOIR extends MM_2R3Ws_ABSTRACT implements MacroLike
{
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Appending the delegate's references lets a single cleanup pass reset the delegate's
		// cached results too.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	/**
	 * Dereferenced without a null check by the forwarding methods, so it must be non-null for
	 * those calls; equals and hashCode also handle null.
	 */
	private final MM_2R3Ws_ABSTRACT	actualMacro;

	public MM_2R3Ws_MEMOIR(final AlgoRunner ar, final AlgoContext ax, final Frequency frequency, final Words words, final Bits bits, final MM_2R3Ws_ABSTRACT actualMacro)
	{
		super(ar,ax,frequency,words,bits);
		this.actualMacro = actualMacro;
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
	{
		return this.actualMacro.types();
	}

	@Override
    public MacroDynamicPower getMacroDynamicPower()
	{
		return this.actualMacro.getMacroDynamicPower();
	}
	@Override
	public String getActualAlgo()
	{
		// Returns the delegate's name, so the concrete algorithm behind this wrapper stays visible
		// even though getAlgo reports "2R3Ws_MEMOIR".
		return this.actualMacro.getAlgo();
	}

	@Override
	public String getAlgo()
	{
		return "2R3Ws_MEMOIR";
	}

	@Override
	public NumBanks getNumBanks()
	{
		return this.actualMacro.getNumBanks();
	}

	@Override
	public Double getGateCount()
	{
		return this.actualMacro.getGateCount();
	}

	@Override
	public Latency getNonFloppedLatency()
	{
		return this.actualMacro.getNonFloppedLatency();
	}

	@Override
	public boolean equals(final Object o)
	{
		if (o == this) {
			return true;
		}
		// This instanceof test means an MM_2R3Ws wrapping the same delegate is still not equal to
		// this object.
		if (!(o instanceof MM_2R3Ws_MEMOIR))  {
			return false;
		}
		final MM_2R3Ws_MEMOIR other = (MM_2R3Ws_MEMOIR) o;
		if (!other.canEqual(this)) {
			return false;
		}
		final Object this$actualMacro = this.actualMacro;
		final Object other$actualMacro = other.actualMacro;
		if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean canEqual(final Object other)
	{
		return other instanceof MM_2R3Ws_MEMOIR;
	}

	@Override
	public int hashCode()
	{
		final int PRIME = 59;
		int result = 1;
		final Object $actualMacro = this.actualMacro;
		// A null delegate gives 59 + 43 = 102; otherwise the value is 59 plus the delegate's hash.
		result = (result * PRIME) + (($actualMacro == null) ? 43 : $actualMacro.hashCode());
		return result;
	}

	@Override
	public String toString()
	{
		return "MM_2R3Ws_MEMOIR(actualMacro=" + actualMacro + ")";
	}
}
