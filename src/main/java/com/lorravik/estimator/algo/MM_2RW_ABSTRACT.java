/*
 * Base class for macros with the fixed port capability 2RW, which it passes with frequency, words
 * and bits to MemoirMacro. Any two instances that accept each other through canEqual are equal by
 * default, so the hash is constant.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_2RW_ABSTRACT extends MemoirMacro implements MacroLike {

	public static final PortCapability PORTCAP = PortCapability.portCap("2RW");

	public MM_2RW_ABSTRACT(final AlgoRunner _ar, final AlgoContext _ax, final Frequency _f, final Words _w, final Bits _b) {
		super(_ar, _ax, PORTCAP, _f, _w, _b);
	}

	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof MM_2RW_ABSTRACT))
			return false;
		final MM_2RW_ABSTRACT other = (MM_2RW_ABSTRACT) o;
		if (!other.canEqual(this))
			return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof MM_2RW_ABSTRACT;
	}

	public int hashCode() {
		// A constant keeps equal instances hashing alike, because this equality ignores all state.
		return 1;
	}

	public String toString() {
		return "MM_2RW_ABSTRACT()";
	}
}
