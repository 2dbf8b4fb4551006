/*
 * Ties every "4R6W1p" macro to one shared port capability: a subclass passes only runner, context,
 * frequency, words and bits, and this constructor hands the shared PORTCAP to the MemoirMacro
 * base.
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
@EqualsAndHashCode
public abstract class MM_4R6W1p_ABSTRACT extends MemoirMacro implements MacroLike {

  /**
   * Created once when the class loads and shared by every subclass instance.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("4R6W1p");

  public MM_4R6W1p_ABSTRACT(
    AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits
  ) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }
}
