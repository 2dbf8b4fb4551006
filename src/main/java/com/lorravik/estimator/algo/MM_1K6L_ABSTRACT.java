/*
 * Serves as the common parent for 1K6L macros. It fixes the port capability to the shared PORTCAP
 * and passes frequency, words and bits to MemoirMacro. Any two instances that accept each other
 * through canEqual are equal, and the constant hash code 1 is consistent with that. Subclasses
 * override both.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_1K6L_ABSTRACT extends MemoirMacro implements MacroLike {

	public static final PortCapability PORTCAP = PortCapability.portCap("1K6L");

	public MM_1K6L_ABSTRACT(final AlgoRunner ar, final AlgoContext ax, final Frequency frequency, final Words words, final Bits bits) {
		super(ar, ax, PORTCAP, frequency,words,bits);
	}
	@Override
	public boolean equals(final Object o) {
	    if (o == this) return true;
	    if (!(o instanceof MM_1K6L_ABSTRACT)) return false;
	    final MM_1K6L_ABSTRACT other = (MM_1K6L_ABSTRACT) o;
	    // canEqual is called on the other object, so a subclass that narrows canEqual refuses
	    // equality in both directions.
	    if (!other.canEqual(this)) return false;
	    return true;
	}
	protected boolean canEqual(final Object other) {
	    return other instanceof MM_1K6L_ABSTRACT;
	}
	@Override
	public int hashCode() {
	    return 1;
	}
	@Override
	public String toString() {
	    return "MM_1K6L_ABSTRACT()";
	}	
}
