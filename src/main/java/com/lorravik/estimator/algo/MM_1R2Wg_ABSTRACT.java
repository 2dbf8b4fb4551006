/*
 * Shared base for the 1R2Wg macros: it passes the fixed PORTCAP constant to MemoirMacro, so
 * subclasses supply only the runner, context, frequency, words and bits.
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
@EqualsAndHashCode(callSuper=false)
public abstract class MM_1R2Wg_ABSTRACT extends MemoirMacro implements MacroLike {

  /**
   * Built once when the class loads and shared by every 1R2Wg instance.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("1R2Wg");

  public MM_1R2Wg_ABSTRACT(
      AlgoRunner ar,
      AlgoContext ax,
      Frequency frequency,
      Words words,
      Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }
  
}
