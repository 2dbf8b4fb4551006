/*
 * Common parent of the 1R4W macro variants: it fixes the port capability to 1R4W when passing
 * construction arguments to MemoirMacro. Its equality treats every instance as equal, and concrete
 * subclasses replace that with their own.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_1R4W_ABSTRACT extends MemoirMacro implements MacroLike {

  public static final PortCapability PORTCAP = PortCapability.portCap("1R4W");

  public MM_1R4W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }

  @Override
public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_1R4W_ABSTRACT)) return false;
    final MM_1R4W_ABSTRACT other = (MM_1R4W_ABSTRACT) o;
    // Calling canEqual on the other object lets a subclass that narrows canEqual refuse the
    // comparison, which keeps equals symmetric.
    if (!other.canEqual(this)) return false;
    return true;
}

protected boolean canEqual(final Object other) {
    return other instanceof MM_1R4W_ABSTRACT;
}

@Override
public int hashCode() {
    // A constant value, consistent with equals treating all instances alike.
    return 1;
}

@Override
public String toString() {
    return "MM_1R4W_ABSTRACT()";
}
}
