/*
 * Base for 16R16W1p macros. The constructor forwards the runner, context, frequency, words and
 * bits to MemoirMacro together with the fixed PORTCAP, and the class defines canEqual-based
 * equality that subclasses replace.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_16R16W1p_ABSTRACT extends MemoirMacro implements MacroLike {

/**
 * One constant serves the whole hierarchy; every subclass constructor reaches MemoirMacro with it.
 */
public final static PortCapability PORTCAP = PortCapability.portCap("16R16W1p");

public MM_16R16W1p_ABSTRACT(  final AlgoRunner ar  ,  final AlgoContext ax  ,  final Frequency frequency  ,  final Words words  ,  final Bits bits  ) {
    super(  ar   ,   ax   ,   PORTCAP   ,  frequency  ,  words  ,  bits  );
}
@Override
public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_16R16W1p_ABSTRACT)) return false;
    final MM_16R16W1p_ABSTRACT other = (MM_16R16W1p_ABSTRACT)o;
    // No fields are compared, so any instances that pass both checks are equal, and hashCode stays
    // a constant 1 to match.
    if (!other.canEqual(this)) return false;
    return true;
}
protected boolean canEqual(final Object other) {
    return other instanceof MM_16R16W1p_ABSTRACT;
}
@Override
public int hashCode() {
    return 1;
}
@Override
public String toString() {
    return "MM_16R16W1p_ABSTRACT()";
}
}
