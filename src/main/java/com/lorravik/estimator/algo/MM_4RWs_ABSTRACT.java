/*
 * Common base for 4RWs macros: it fixes the port capability passed to MemoirMacro, so subclasses
 * supply only the runner, context, frequency, words and bits.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public abstract class MM_4RWs_ABSTRACT extends MemoirMacro implements MacroLike {
  /**
   * Capability shared by every subclass, built once from the "4RWs" name.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("4RWs");

  public MM_4RWs_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }
}
