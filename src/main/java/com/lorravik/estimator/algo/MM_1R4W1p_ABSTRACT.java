/*
 * Common base for the 1R4W1p macro variants. It fixes the port capability to the shared 1R4W1p
 * constant and forwards the remaining sizing arguments to MemoirMacro.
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

@EqualsAndHashCode(callSuper = false)
@ToString
public abstract class MM_1R4W1p_ABSTRACT extends MemoirMacro implements MacroLike {
  /**
   * Built once when the class is loaded and passed to every subclass instance through the
   * constructor.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("1R4W1p");

  public MM_1R4W1p_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words,
      Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }
}
