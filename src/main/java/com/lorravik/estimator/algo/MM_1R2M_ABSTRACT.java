/*
 * Abstract base for macros offering the "1R2M" port capability. Its constructor passes the shared
 * PORTCAP constant to MemoirMacro together with the given frequency, words and bits. It has no
 * fields, so any two instances that accept each other through canEqual are equal, and every
 * instance hashes to 1. The shown subclasses override both equals and hashCode.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

//only abstract extendable) 
public abstract class MM_1R2M_ABSTRACT extends MemoirMacro implements MacroLike {

	public static final PortCapability PORTCAP = PortCapability.portCap("1R2M");

	public MM_1R2M_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		super(ar, ax, PORTCAP, frequency, words, bits);

	}


	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof MM_1R2M_ABSTRACT)) return false;
		final MM_1R2M_ABSTRACT other = (MM_1R2M_ABSTRACT) o;
		if (!other.canEqual(this)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof MM_1R2M_ABSTRACT;
	}

	public int hashCode() {
		return 1;
	}

	public java.lang.String toString() {
		return "MM_1R2M_ABSTRACT()";
	}

}
