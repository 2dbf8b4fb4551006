/*
 * Common base for the 5R4Ws macros: it passes a shared 5R4Ws port capability to MemoirMacro
 * together with frequency, words and bits, so every subclass carries that capability.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Parent class for the 5R4Ws macros.
 */
@ToString
@EqualsAndHashCode(callSuper=false)
public abstract class MM_5R4Ws_ABSTRACT extends MemoirMacro implements MacroLike {

  
  /**
   * Created once at class load and shared by every 5R4Ws macro, including a wrapper and its
   * delegate.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("5R4Ws");

  
  public MM_5R4Ws_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }

}
