/*
 * Base for macros with port capability "8R8W1p": its constructor passes PORTCAP to MemoirMacro.
 * Its equals and constant hashCode of 1 treat any two instances as equal unless a subclass's
 * canEqual refuses, and subclasses override both to compare their own state.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_8R8W1p_ABSTRACT extends MemoirMacro implements
    MacroLike {
  public static final PortCapability PORTCAP = PortCapability.portCap("8R8W1p");

  public MM_8R8W1p_ABSTRACT(AlgoRunner ar, AlgoContext ax,
                            Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_8R8W1p_ABSTRACT)) return false;
    final MM_8R8W1p_ABSTRACT other = (MM_8R8W1p_ABSTRACT)o;
    if (!other.canEqual(this)) return false;
    return true;
  }

  /**
   * Subclasses override this so that equals fails whenever either side does not accept the other's
   * type.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof MM_8R8W1p_ABSTRACT;
  }

  @Override
  public int hashCode() {
    return 1;
  }

  @Override
  public String toString() {
    return "MM_8R8W1p_ABSTRACT()";
  }

}
