/*
 * Base for the 4RU macros. It fixes the port capability to "4RU" for MemoirMacro and treats all
 * instances as equal, so a subclass that needs finer equality overrides equals and hashCode
 * itself.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_4RU_ABSTRACT extends MemoirMacro implements MacroLike {

  public static final PortCapability PORTCAP = PortCapability.portCap("4RU");

  public MM_4RU_ABSTRACT(
      AlgoRunner ar,
      AlgoContext ax,
      Frequency frequency,
      Words words,
      Bits bits) {
    super(ar, ax, MM_4RU_ABSTRACT.PORTCAP, frequency, words, bits);
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_4RU_ABSTRACT)) return false;
    final MM_4RU_ABSTRACT other = (MM_4RU_ABSTRACT) o;
    // canEqual lets a subclass that redefines it refuse equality with a plain instance; no fields
    // are compared.
    if (!other.canEqual(this)) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof MM_4RU_ABSTRACT;
  }

  public int hashCode() {
    // Constant so it agrees with equals, which holds for any two instances.
    return 1;
  }

  public String toString() {
    return "MM_4RU_ABSTRACT()";
  }
}
