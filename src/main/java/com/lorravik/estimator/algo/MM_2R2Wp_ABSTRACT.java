/*
 * Base for 2R2Wp macros: it pins the port capability to 2R2Wp and passes frequency, words and bits
 * on to MemoirMacro.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

	public abstract class MM_2R2Wp_ABSTRACT extends MemoirMacro implements MacroLike {
		public static final PortCapability PORTCAP = PortCapability.portCap("2R2Wp");
	//SUPER CONSTRUCTOR
		public MM_2R2Wp_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits){
			super(ar, ax, PORTCAP, frequency, words, bits);
		}
	/**
	 * At this level, any two instances that accept each other through canEqual compare equal, and
	 * the hash is the constant 1 to agree. MM_2R2Wp and MM_2R2Wp_MEMOIR override both methods.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof MM_2R2Wp_ABSTRACT)) return false;
		final MM_2R2Wp_ABSTRACT other = (MM_2R2Wp_ABSTRACT) o;
		if (!other.canEqual(this)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof MM_2R2Wp_ABSTRACT;
	}

	@Override
	public int hashCode() {
		return 1;
	}

	public String toString() {
		return "MM_2R2Wp_ABSTRACT()";
	}
	}
