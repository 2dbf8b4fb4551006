/*
 * Base for the 1R6W1p macros: it fixes the port capability to PORTCAP and passes it, with
 * frequency, words and bits, to MemoirMacro, so subclasses supply only those sizing inputs.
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
@EqualsAndHashCode(callSuper = false)
public abstract class MM_1R6W1p_ABSTRACT extends MemoirMacro implements MacroLike {
  /**
   * Built once when the class loads and shared by every 1R6W1p subclass.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("1R6W1p");

  public MM_1R6W1p_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words,
      Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }
}
