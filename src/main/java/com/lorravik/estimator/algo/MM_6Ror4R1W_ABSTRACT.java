/*
 * Shared base for 6Ror4R1W macros. Each subclass is built with the fixed port capability PORTCAP,
 * which goes to MemoirMacro along with frequency, words and bits.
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
public abstract class MM_6Ror4R1W_ABSTRACT extends MemoirMacro implements MacroLike {
  public MM_6Ror4R1W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }
  /**
   * Being static, it is initialised before any constructor passes it to super.
   */
  public final static PortCapability PORTCAP = PortCapability.portCap("6Ror4R1W");
}
