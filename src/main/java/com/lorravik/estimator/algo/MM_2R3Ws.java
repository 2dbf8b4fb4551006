/*
 * Presents a 2R3Ws macro under the name "2R3Ws" and forwards types, dynamic power, bank count,
 * gate count and latency to a wrapped MM_2R3Ws_ABSTRACT implementation. getActualAlgo reports the
 * wrapped macro's own name. Cleanup references combine this object's with the delegate's, so
 * caches held by the delegate are cleared too. Equality and hashing depend on the wrapped macro
 * alone.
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

public class MM_2R3Ws extends MM_2R3Ws_ABSTRACT implements MacroLike
{
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// The delegate's references are appended so its lazily built tables, such as a power
		// cache, are reset along with this wrapper's.
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}

	/**
	 * Most methods dereference this without a check and so need it non-null; equals and hashCode
	 * also accept null.
	 */
	private final MM_2R3Ws_ABSTRACT	actualMacro;

	public MM_2R3Ws(final AlgoRunner ar, final AlgoContext ax, final Frequency frequency, final Words words, final Bits bits, final MM_2R3Ws_ABSTRACT actualMacro)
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
		// Reports the delegate's getAlgo, so wrapping an MM_2R3Ws_S79 yields "2R3Ws_S79" while
		// getAlgo stays "2R3Ws".
		return this.actualMacro.getAlgo();
	}

	@Override
	public String getAlgo()
	{
		return "2R3Ws";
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
		if (!(o instanceof MM_2R3Ws))  {
			return false;
		}
		final MM_2R3Ws other = (MM_2R3Ws) o;
		// The reverse canEqual check keeps equality symmetric when a subclass narrows canEqual.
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
		return other instanceof MM_2R3Ws;
	}

	@Override
	public int hashCode()
	{
		int PRIME = 59;
		int result = 1;
		final Object $actualMacro = this.actualMacro;
		// With a null delegate the result is 59·1 + 43 = 102; otherwise it is 59 plus the
		// delegate's hash.
		result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
		return result;
	}

	@Override
	public String toString()
	{
		return "MM_2R3Ws(actualMacro=" + this.actualMacro + ")";
	}
}
