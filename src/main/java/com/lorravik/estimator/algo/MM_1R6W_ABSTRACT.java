/*
 * Common base for the 1R6W macro variants: it passes the shared parameters to MemoirMacro with the
 * port capability fixed at 1R6W. Its canEqual-based equality makes any two instances equal, with a
 * constant hash.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

import lombok.ToString;

@ToString(callSuper = false)
public abstract class MM_1R6W_ABSTRACT extends MemoirMacro implements MacroLike {
	public static final PortCapability PORTCAP = PortCapability.portCap("1R6W");

	public MM_1R6W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		super(ar, ax, PORTCAP, frequency, words, bits);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof MM_1R6W_ABSTRACT)) return false;
		MM_1R6W_ABSTRACT other = (MM_1R6W_ABSTRACT) o;
		if (!other.canEqual(this)) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof MM_1R6W_ABSTRACT;
	}

	@Override
	public int hashCode() {
		// Constant, consistent with the equals above; the subclasses shown here replace both with
		// their own rules.
		return 1;
	}
}
