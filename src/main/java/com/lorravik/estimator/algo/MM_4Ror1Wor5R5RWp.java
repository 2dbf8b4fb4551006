/*
 * Wraps a macro of the MM_4Ror1Wor5R5RWp_ABSTRACT family and forwards types, dynamic power, bank
 * count, gate count and latency to it, so every estimate comes from the wrapped choice. getAlgo
 * gives this wrapper's fixed name while getActualAlgo gives the wrapped macro's algo name.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;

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
 * Lombok builds equals and hashCode from actualMacro alone, ignoring the superclass state, so two
 * wrappers match when their wrapped macros do.
 */
@EqualsAndHashCode(callSuper=false)
@ToString 
public class MM_4Ror1Wor5R5RWp extends MM_4Ror1Wor5R5RWp_ABSTRACT implements MacroLike {
  /**
   * Returns this object's superclass references followed by every reference the wrapped macro
   * reports.
   */
  @Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
		return ret;
	}
  
	private final MM_4Ror1Wor5R5RWp_ABSTRACT actualMacro;

  public MM_4Ror1Wor5R5RWp(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
			MM_4Ror1Wor5R5RWp_ABSTRACT actualMacro) {
  	super(ar, ax, frequency, words, bits);
  	this.actualMacro = actualMacro;
   }
	
	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return actualMacro.types();
	}

	public MacroDynamicPower getMacroDynamicPower() {
  	return actualMacro.getMacroDynamicPower();
	}
	
	/**
	 * Reports the wrapped macro's getAlgo, not this wrapper's name.
	 */
	@Override
	public String getActualAlgo() {
		return actualMacro.getAlgo();
	}
	
	@Override
	public String getAlgo() {
		return "4Ror1Wor5R5RWp";
	}
	
	public NumBanks getNumBanks() {
		return actualMacro.getNumBanks();
	}
	public Double getGateCount() {
		return actualMacro.getGateCount();
	}
	public Latency getNonFloppedLatency() {
  	return actualMacro.getNonFloppedLatency();
	}
	
}
