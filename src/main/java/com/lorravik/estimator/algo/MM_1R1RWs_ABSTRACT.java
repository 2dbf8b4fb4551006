/*
 * Base for macros whose port capability is fixed to "1R1RWs". The constructor passes that
 * capability to MemoirMacro together with the caller's frequency, words and bits.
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
public abstract class MM_1R1RWs_ABSTRACT extends MemoirMacro implements MacroLike {

  /**
   * Built once as a constant and shared by every instance of each subclass.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("1R1RWs");

  public MM_1R1RWs_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }

}
