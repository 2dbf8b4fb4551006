/*
 * Base for macros that carry the "16M8D" port capability. Its constructor passes PORTCAP to
 * MemoirMacro along with the runner, context, frequency, words and bits, and the class supplies
 * equality members that subclasses override.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_16M8D_ABSTRACT extends MemoirMacro implements MacroLike {

/**
 * Every subclass shares this one value, because the constructor always passes it to MemoirMacro.
 */
public final static PortCapability PORTCAP = PortCapability.portCap("16M8D");

public MM_16M8D_ABSTRACT(  final AlgoRunner ar  ,  final AlgoContext ax  ,  final Frequency frequency  ,  final Words words  ,  final Bits bits  ) {
    super(  ar   ,   ax   ,   PORTCAP   ,  frequency  ,  words  ,  bits  );
}
@Override
public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_16M8D_ABSTRACT)) return false;
    final MM_16M8D_ABSTRACT other = (MM_16M8D_ABSTRACT)o;
    // No field is compared, so any two instances whose canEqual accepts each other are equal. That
    // is why hashCode returns the constant 1.
    if (!other.canEqual(this)) return false;
    return true;
}
protected boolean canEqual(final Object other) {
    return other instanceof MM_16M8D_ABSTRACT;
}
@Override
public int hashCode() {
    return 1;
}
@Override
public String toString() {
    return "MM_16M8D_ABSTRACT()";
}
}
