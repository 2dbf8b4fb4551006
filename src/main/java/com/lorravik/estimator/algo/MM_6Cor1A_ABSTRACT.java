/*
 * Shared base for the 6Cor1A macros: it hands MemoirMacro one 6Cor1A port capability plus
 * frequency, words and bits, so all subclasses report that capability.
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

@ToString
@EqualsAndHashCode(callSuper=false)
public abstract class MM_6Cor1A_ABSTRACT extends MemoirMacro implements MacroLike {

  
  /**
   * Built once when the class loads and reused by every 6Cor1A macro, including a wrapper and its
   * delegate.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("6Cor1A");

  
  public MM_6Cor1A_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }

}
