/*
 * Base type for every 2R4Wt macro. It passes the fixed PORTCAP to MemoirMacro and defines an
 * equality under which any two instances that accept each other through canEqual are equal, with a
 * constant hash of 1 to match. Subclasses replace equals, hashCode and canEqual to compare their
 * own state.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_2R4Wt_ABSTRACT
  extends MemoirMacro
  implements MacroLike
{
  /**
   * Port capability passed to the parent constructor, shared by every instance.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("2R4Wt");
  
  public MM_2R4Wt_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits)
  {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }
  
  public boolean equals(Object o)
  {
    if (o == this) {
      return true;
    }
    if (!(o instanceof MM_2R4Wt_ABSTRACT)) {
      return false;
    }
    MM_2R4Wt_ABSTRACT other = (MM_2R4Wt_ABSTRACT)o;
    if (!other.canEqual(this)) {
      return false;
    }
    return true;
  }
  
  protected boolean canEqual(Object other)
  {
    return other instanceof MM_2R4Wt_ABSTRACT;
  }
  
  public int hashCode()
  {
    return 1;
  }
  
  public String toString()
  {
    return "MM_2R4Wt_ABSTRACT()";
  }
}
