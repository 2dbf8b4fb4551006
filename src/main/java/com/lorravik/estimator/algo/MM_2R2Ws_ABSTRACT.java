/*
 * Common base of the 2R2Ws macros: it passes the fixed 2R2Ws port capability, along with the given
 * frequency, words and bits, to MemoirMacro.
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

import static com.lorravik.estimator.common.PortCapability.portCap;

/**
 * Lombok equality here uses only this class's own fields, of which there are none, and ignores
 * superclass state; the subclasses override equals and hashCode.
 */
@EqualsAndHashCode (callSuper = false)
@ToString (exclude = {
})
public abstract class MM_2R2Ws_ABSTRACT
extends MemoirMacro
implements MacroLike
{
  public final static PortCapability PORTCAP = portCap ("2R2Ws");

  public MM_2R2Ws_ABSTRACT (AlgoRunner algoRunner, AlgoContext algoContext, Frequency frequency,
                            Words words, Bits bits)
  {
    super (algoRunner, algoContext,
           PORTCAP,
           frequency,
           words,
           bits);
  }
}
