/*
 * Base for the 4RW macros. It passes the fixed "4RW" port capability to MemoirMacro and treats any
 * two instances as equal. Subclasses that carry state provide their own equals and hashCode.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_4RW_ABSTRACT extends MemoirMacro implements MacroLike {

  public static final PortCapability PORTCAP = PortCapability.portCap("4RW");

  public MM_4RW_ABSTRACT(
      AlgoRunner ar,
      AlgoContext ax,
      Frequency frequency,
      Words words,
      Bits bits) {
    super(ar, ax, MM_4RW_ABSTRACT.PORTCAP, frequency, words, bits);
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_4RW_ABSTRACT)) return false;
    final MM_4RW_ABSTRACT other = (MM_4RW_ABSTRACT) o;
    // Beyond the mutual canEqual check, nothing is compared, so distinct instances compare equal.
    if (!other.canEqual(this)) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof MM_4RW_ABSTRACT;
  }

  public int hashCode() {
    // Fixed value matching equals, under which every instance is equal to every other.
    return 1;
  }

  public String toString() {
    return "MM_4RW_ABSTRACT()";
  }
}
