/*
 * Wraps a concrete 4R1W variant and passes types, dynamic power, bank count, gate count and
 * latency straight through to it. It reports its own algorithm name as 4R1W_BASE, while
 * getActualAlgo reports the wrapped macro's name.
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
 * Lombok builds equality from actualMacro, the only field, so two wrappers are equal when their
 * wrapped macros are.
 */
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = false)
public class MM_4R1W_BASE extends MM_4R1W_ABSTRACT implements MacroLike {

  private final MM_4R1W_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Adds the wrapped macro's references so that one cleanup also clears the delegated power
    // cache.
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_4R1W_BASE(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_4R1W_ABSTRACT actualMacro) {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }
  
  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
  	return actualMacro.types();
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    return actualMacro.getMacroDynamicPower();
  }

  @Override
  public String getActualAlgo() {
		// Returns the wrapped variant's name, such as 4R1W_A96, rather than this wrapper's.
		return actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "4R1W_BASE";
  }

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
}
