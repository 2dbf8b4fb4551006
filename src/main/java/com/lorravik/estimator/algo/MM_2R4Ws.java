/*
 * Wraps another 2R4Ws implementation and forwards its queries to it: types, dynamic power, bank
 * count, gate count and non-flopped latency. The parent constructor registers the "2R4Ws" port
 * capability with the given frequency, words and bits. getAlgo reports this wrapper's own name,
 * while getActualAlgo reports the wrapped macro's name. Equality and hashing depend on the wrapped
 * macro alone.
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
class MM_2R4Ws
extends MM_2R4Ws_ABSTRACT // template
implements MacroLike
{
	
	/**
	 * Every delegated query reads this field, and it is the only state that equals, hashCode and
	 * toString use.
	 */
	private final MM_2R4Ws_ABSTRACT actualMacro; 
	
	@Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
      List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
      // Appending the wrapped macro's references means cleanup also reaches its cached values,
      // such as the dynamic-power reference that MM_2R4W_dp_MT adds.
      ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
      return ret;
    }
	
	public MM_2R4Ws(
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
     * Reports the wrapped macro's algorithm name, e.g. "2R4W_dp_MT" when it wraps MM_2R4W_dp_MT,
     * whereas getAlgo below returns this wrapper's fixed name.
     */
    public String getActualAlgo(){return actualMacro.getAlgo();}

    public String getAlgo(){return "2R4Ws";}
	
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
        if (!(o instanceof MM_2R4Ws)) return false;
        final MM_2R4Ws other = (MM_2R4Ws) o;
        // The reverse canEqual check keeps equality symmetric when a subclass overrides canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$actualMacro = this.actualMacro;
        final Object other$actualMacro = other.actualMacro;
        if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MM_2R4Ws;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $actualMacro = this.actualMacro;
        // A null wrapped macro contributes 43, so the hash is 59 + 43 = 102; an inner hash of 10
        // gives 59 + 10 = 69.
        result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MM_2R4Ws(actualMacro=" + this.actualMacro + ")";
    }
}
