/*
 * Common base for the 4R1W macro variants: the constructor passes the fixed 4R1W port capability,
 * together with frequency, words and bits, to MemoirMacro, so every subclass reports that same
 * capability.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = false)
public abstract class MM_4R1W_ABSTRACT extends MemoirMacro implements MacroLike {
  public static final PortCapability PORTCAP = portCap("4R1W");
  public MM_4R1W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }
}
