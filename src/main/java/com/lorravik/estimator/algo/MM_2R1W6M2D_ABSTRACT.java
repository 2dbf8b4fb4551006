/*
 * Shared base for the 2R1W6M2D variants in this package. It fixes the port capability, so each
 * subclass supplies only runner, context, frequency, words and bits.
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
 * Base class for MM_2R1W6M2D algo
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public abstract class MM_2R1W6M2D_ABSTRACT extends MemoirMacro implements MacroLike {

  /**
   * Parsed once from "2R1W6M2D" and passed to MemoirMacro by every subclass through this
   * constructor.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("2R1W6M2D");

  public MM_2R1W6M2D_ABSTRACT(
      final AlgoRunner ar, final AlgoContext ax, final Frequency f, final Words w, final Bits b) {
    super(ar, ax, PORTCAP, f, w, b);
  }
}
