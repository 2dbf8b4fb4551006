/*
 * Delegates every macro query to a wrapped 2R4Ws implementation while presenting itself under the
 * algorithm name "2R4Ws_MEMOIR". The parent constructor registers the "2R4Ws" port capability with
 * the given frequency, words and bits. Types, dynamic power, banks, gate count and latency all
 * come from the wrapped macro. Equality and hashing follow the wrapped macro alone.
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

public
class MM_2R4Ws_MEMOIR
extends MM_2R4Ws_ABSTRACT // template
implements MacroLike
{
	
	/**
	 * Target of every forwarded call and the sole input to equality, hashing and the string form.
	 */
	private final MM_2R4Ws_ABSTRACT actualMacro; 

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
      List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
      // The cleanup list holds the parent's references first, then the wrapped macro's, so cached
      // results inside the wrapped macro are included.
      ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
      return ret;
    }
	
	public MM_2R4Ws_MEMOIR(
			                        final AlgoRunner ar,
			                        final AlgoContext ax,
			                        final Frequency frequency, 
			                        final Words words, 
			                        final Bits bits, 
			                        final MM_2R4Ws_ABSTRACT actualMacro) {
		super(ar,ax,frequency,words,bits);
		this.actualMacro = actualMacro;
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return actualMacro.types();
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		return actualMacro.getMacroDynamicPower();
	}

    /**
     * Passes on the inner macro's algorithm name rather than "2R4Ws_MEMOIR".
     */
    public String getActualAlgo(){return actualMacro.getAlgo();}

    public String getAlgo(){return "2R4Ws_MEMOIR";}
	
	@Override
	public NumBanks getNumBanks() {
		return actualMacro.getNumBanks();
	}

	@Override
	public Double getGateCount() {
		return actualMacro.getGateCount();
	}

	@Override
	public Latency getNonFloppedLatency() {
		return actualMacro.getNonFloppedLatency();
	}

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        // Because this class does not extend MM_2R4Ws, an instance never equals an MM_2R4Ws that
        // wraps the same macro, even though both compute the same hash.
        if (!(o instanceof MM_2R4Ws_MEMOIR)) return false;
        final MM_2R4Ws_MEMOIR other = (MM_2R4Ws_MEMOIR) o;
        if (!other.canEqual(this)) return false;
        final Object this$actualMacro = this.actualMacro;
        final Object other$actualMacro = other.actualMacro;
        if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MM_2R4Ws_MEMOIR;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $actualMacro = this.actualMacro;
        // Same hash formula as MM_2R4Ws: 59 plus the inner hash, or 102 when no macro is wrapped.
        result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MM_2R4Ws_MEMOIR(actualMacro=" + this.actualMacro + ")";
    }
}
