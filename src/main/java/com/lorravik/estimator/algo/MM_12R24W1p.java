/*
 * Wraps another MM_12R24W1p_ABSTRACT implementation and passes every data query on to it: types,
 * dynamic power, bank count, gate count and non-flopped latency. Its own getAlgo reports a fixed
 * name, while getActualAlgo exposes the wrapped macro's name, so callers can tell which
 * implementation backs it. Cleanup references from the superclass and from the wrapped macro are
 * merged into one list.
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

/**
 * Lombok builds equality and hashing from actualMacro alone; without callSuper, the superclass
 * state is left out.
 */
@EqualsAndHashCode

@ToString
public class MM_12R24W1p extends MM_12R24W1p_ABSTRACT  
implements MacroLike
{

  private final MM_12R24W1p_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> 
  allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Adds the wrapped macro's references so its cached values are listed together with this
    // object's own.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_12R24W1p(AlgoRunner ar, AlgoContext ax,
      Frequency frequency, Words words, Bits bits,
      MM_12R24W1p_ABSTRACT actualMacro) {
      super(ar, ax, frequency, words, bits);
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

    @Override
    public String getActualAlgo() {
      // Uses the wrapped macro's getAlgo, not its getActualAlgo, so only one level of wrapping is
      // reported.
      return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
      return "12R24W1p";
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
