/*
 * Serves as the common parent for 1R1RU macros. It fixes the port capability to the shared PORTCAP
 * and hands frequency, words and bits to MemoirMacro. Any two instances that accept each other
 * through canEqual are equal, which matches the constant hash code 1. Subclasses override both.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_1R1RU_ABSTRACT extends MemoirMacro implements MacroLike {

	/**
	 * Created once when the class is initialised and used as the port capability of every
	 * instance.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("1R1RU");
	
	public MM_1R1RU_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		super(ar, ax, PORTCAP, frequency,words,bits);
	}
	@Override
	public boolean equals(final Object o) {
	    if (o == this) return true;
	    if (!(o instanceof MM_1R1RU_ABSTRACT)) return false;
	    final MM_1R1RU_ABSTRACT other = (MM_1R1RU_ABSTRACT) o;
	    // canEqual is called on the other object, so a subclass that narrows it refuses equality
	    // in both directions.
	    if (!other.canEqual(this)) return false;
	    return true;
	}
	protected boolean canEqual(final Object other) {
	    return other instanceof MM_1R1RU_ABSTRACT;
	}
	@Override
	public int hashCode() {
	    return 1;
	}
	@Override
	public String toString() {
	    return "MM_1R1RU_ABSTRACT()";
	}
}
