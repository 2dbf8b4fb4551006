/*
 * Common parent of the 2R3W macros here: it passes the shared PORTCAP "2R3W" to MemoirMacro and
 * supplies baseline equality. Its equals treats any two MM_2R3W_ABSTRACT instances as equal and
 * hashCode is the constant 1, so the subclasses shown replace both to compare their own state.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_2R3W_ABSTRACT extends MemoirMacro implements MacroLike
{
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_2R3W_ABSTRACT)) return false;
    MM_2R3W_ABSTRACT other = (MM_2R3W_ABSTRACT) o;
    if (!other.canEqual(this)) return false;
    return true;
  }
  
  /**
   * Overriding canEqual lets a subclass refuse equality with instances of a broader type.
   */
  protected boolean canEqual(Object other) {
    return other instanceof MM_2R3W_ABSTRACT;
  }
  
  @Override
  public int hashCode() {
    return 1;
  }
  
  @Override
  public String toString() {
    return "MM_2R3W_ABSTRACT()";
  }
  
  public static final PortCapability PORTCAP = PortCapability.portCap("2R3W");

  public MM_2R3W_ABSTRACT(AlgoRunner ar, AlgoContext ax,
      Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }
}
