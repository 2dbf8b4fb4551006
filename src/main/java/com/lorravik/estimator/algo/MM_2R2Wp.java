/*
 * Presents another 2R2Wp macro under the algorithm name 2R2Wp. Types, dynamic power, bank count,
 * gate count and latency come from the wrapped macro, and getActualAlgo returns that macro's
 * getAlgo name. The wrapped macro can be any MM_2R2Wp_ABSTRACT, including MM_2R2Wp_MEMOIR.
 * Equality and hashing depend only on the wrapped macro.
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

public class MM_2R2Wp extends MM_2R2Wp_ABSTRACT implements MacroLike {
		private final MM_2R2Wp_ABSTRACT actualMacro;
		@Override
		public List<AtomicReference<?>> allRefsToCleanupBeforeReporting(){
			List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
			ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
			return ret;
		}
		public MM_2R2Wp(AlgoRunner ar, AlgoContext ax,
			Frequency frequency,
			Words words,
			Bits bits,
			MM_2R2Wp_ABSTRACT actualMacro
		){
			super(ar, ax,frequency,words,bits);
			this.actualMacro = actualMacro;
		}
		@Override
		public LinkedHashMap<String, Utils.Pair<Object,Integer>> types() {
			return actualMacro.types();
		}
		@Override
		public MacroDynamicPower getMacroDynamicPower(){
			return actualMacro.getMacroDynamicPower();
		}
		@Override
		public String getActualAlgo(){
			return actualMacro.getAlgo();
		}
		@Override
		public String getAlgo(){
			return "2R2Wp";
		}
		@Override
		public NumBanks getNumBanks(){
			return actualMacro.getNumBanks();
		}
		@Override
		public Double getGateCount(){
			return actualMacro.getGateCount();
		}
		@Override
		public Latency getNonFloppedLatency(){
			return actualMacro.getNonFloppedLatency();
		}
	/**
	 * Equal only to another MM_2R2Wp that accepts this one through canEqual and whose wrapped
	 * macro is equal, or where both wrapped macros are null.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof MM_2R2Wp)) return false;
		final MM_2R2Wp other = (MM_2R2Wp) o;
		if (!other.canEqual(this)) return false;
		final Object this$actualMacro = this.actualMacro;
		final Object other$actualMacro = other.actualMacro;
		if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof MM_2R2Wp;
	}

	/**
	 * The result is 1*59 plus the wrapped macro's hash, with 43 standing in for null; a wrapped
	 * hash of 10 gives 69.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $actualMacro = this.actualMacro;
		result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
		return result;
	}

	public String toString() {
		return "MM_2R2Wp(actualMacro=" + this.actualMacro + ")";
	}
	}
