/*
 * Abstract base for 2W1RUc macros. It passes the fixed PORTCAP port capability to MemoirMacro, so
 * subclasses supply only frequency, words and bits.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_2W1RUc_ABSTRACT extends MemoirMacro implements MacroLike {
	public static final PortCapability PORTCAP = PortCapability.portCap("2W1RUc");

	public MM_2W1RUc_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits)
	{
		super(ar, ax, PORTCAP, frequency, words, bits);
	}

	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof MM_2W1RUc_ABSTRACT)) return false;
		final MM_2W1RUc_ABSTRACT other = (MM_2W1RUc_ABSTRACT) o;
		if (!other.canEqual(this)) return false;
		// Any two instances whose canEqual accepts each other are equal, since no fields are
		// compared here.
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof MM_2W1RUc_ABSTRACT;
	}

	public int hashCode() {
		// A constant hash matches the field-free equals; MM_2W1RUc overrides both to use its
		// wrapped macro.
		return 1;
	}

	public String toString() {
		return "MM_2W1RUc_ABSTRACT()";
	}
}
