/*
 * Base class that binds every subclass to the "1K1L" port capability and hands the remaining
 * constructor arguments to MemoirMacro.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_1K1L_ABSTRACT extends MemoirMacro implements MacroLike {
	public static final PortCapability PORTCAP = PortCapability.portCap("1K1L");

	public MM_1K1L_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		super(ar,ax,PORTCAP,frequency,words,bits);
	}

	/**
	 * Treats any two instances as equal, since canEqual only checks the type; subclasses replace
	 * this with a comparison of their own state.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof MM_1K1L_ABSTRACT)) {
			return false;
		}
		final MM_1K1L_ABSTRACT other = (MM_1K1L_ABSTRACT) o;
		if (!other.canEqual(this)) {
			return false;
		}
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof MM_1K1L_ABSTRACT;
	}

	/**
	 * A constant matches the all-equal rule in equals: objects that compare equal must hash alike.
	 */
	@Override
	public int hashCode() {
		return 1;
	}

	
	@Override
	public String toString() {
		return "MM_1K1L_ABSTRACT()";
	}

}
