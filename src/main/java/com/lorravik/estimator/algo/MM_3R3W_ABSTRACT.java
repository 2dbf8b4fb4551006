/*
 * Base for macros whose port capability is fixed to 3R3W: the constructor always passes PORTCAP to
 * MemoirMacro together with the given frequency, words and bits.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_3R3W_ABSTRACT extends MemoirMacro implements MacroLike {

  public static final PortCapability PORTCAP =
    PortCapability.portCap("3R3W");
  
  public MM_3R3W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_3R3W_ABSTRACT)) return false;
    final MM_3R3W_ABSTRACT other = (MM_3R3W_ABSTRACT) o;
    if (!other.canEqual(this)) return false;
    // With no fields to compare, any two instances that accept each other through canEqual are
    // equal, matching the constant hash of 1; MM_3R3W and MM_3R3W_B796 override both.
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof MM_3R3W_ABSTRACT;
  }

  @Override
  public int hashCode() {
    return 1;
  }

  public String toString() {
    return "MM_3R3W_ABSTRACT()";
  }

}
