/*
 * Base for 3R1W macros that passes a fixed 3R1W port capability to MemoirMacro, so subclasses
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

/**
 * Lombok's equals and hashCode skip the superclass and see no instance fields here, so the
 * subclasses' own overrides decide equality.
 */
@Data
@EqualsAndHashCode(callSuper=false)
abstract public class MM_3R1W_ABSTRACT extends MemoirMacro
implements MacroLike
{
  public static final PortCapability PORTCAP = PortCapability.portCap("3R1W");
  public MM_3R1W_ABSTRACT( AlgoRunner ar
                  , AlgoContext ax
                  , Frequency   frequency  
                  , Words       words 
                  , Bits        bits
                  )
  { super(ar, ax, PORTCAP, frequency, words, bits); 
  }
}
