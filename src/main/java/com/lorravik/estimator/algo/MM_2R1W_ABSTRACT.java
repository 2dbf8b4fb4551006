/*
 * Gives the 2R1W macros a common base that passes the fixed 2R1W port capability to MemoirMacro.
 * Its equality treats any two instances that accept each other through canEqual as equal, and its
 * hash is always 1. The subclasses shown override both with their own type maps.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

@SuppressWarnings("serial")
public abstract class MM_2R1W_ABSTRACT extends MemoirMacro implements MacroLike
{

	protected boolean canEqual(Object other) {
		return (other instanceof MM_2R1W_ABSTRACT);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof MM_2R1W_ABSTRACT)) return false;
		MM_2R1W_ABSTRACT other = (MM_2R1W_ABSTRACT)o;
		// Checks from the other side too, so a subclass overriding canEqual can refuse the match.
		if (!other.canEqual(this)) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		return 1;
	}
	
	@Override
	public String toString() {
		return "MM_2R1W_ABSTRACT()";
	}

	public static final PortCapability PORTCAP = PortCapability.portCap("2R1W");

	public MM_2R1W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) 
	{
		super(ar, ax, PORTCAP, frequency, words, bits);
	}
}
