/*
 * Shared base for the 1R2W macro models: it passes the 1R2W port capability to MemoirMacro, along
 * with the other constructor arguments.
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

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lombok's equals and hashCode here skip the parent's fields; the subclasses shown override both
 * with their own.
 */
@EqualsAndHashCode(callSuper = false) @ToString
public abstract class MM_1R2W_ABSTRACT extends MemoirMacro implements MacroLike {

  /**
   * Every subclass instance reports this one capability through the constructor.
   */
  public static final PortCapability PORTCAP = portCap("1R2W");

  public MM_1R2W_ABSTRACT(AlgoRunner ar, AlgoContext ax,
            Frequency frequency,
            Words words,
            Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }

}
