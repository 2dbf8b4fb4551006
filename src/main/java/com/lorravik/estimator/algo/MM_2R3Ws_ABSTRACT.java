/*
 * Base for 2R3Ws macros that passes its construction arguments to MemoirMacro with the port
 * capability fixed to "2R3Ws". Its equality holds between any two instances whose canEqual accept
 * each other, with a constant hash. Subclasses override equals, canEqual and hashCode to add their
 * own state.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_2R3Ws_ABSTRACT extends MemoirMacro implements MacroLike
{
	/**
	 * The port capability shared by every 2R3Ws macro and passed to MemoirMacro in the
	 * constructor.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("2R3Ws");

	public MM_2R3Ws_ABSTRACT(final AlgoRunner ar, final AlgoContext ax, final Frequency frequency, final Words words, final Bits bits)
	{
		super(ar,ax,PORTCAP,frequency,words,bits);
	}

	@Override
	public boolean equals(final Object o)
	{
		if (o == this) {
			return true;
		}
		if (!(o instanceof MM_2R3Ws_ABSTRACT))  {
			return false;
		}
		final MM_2R3Ws_ABSTRACT other = (MM_2R3Ws_ABSTRACT) o;
		// Asking the other object keeps the result symmetric: a subclass that narrows canEqual
		// will refuse this comparison in both directions.
		if (!other.canEqual(this)) {
			return false;
		}
		return true;
	}

	protected boolean canEqual(final Object other)
	{
		return other instanceof MM_2R3Ws_ABSTRACT;
	}

	@Override
	public int hashCode()
	{
		// Constant because equals compares no state; this satisfies the equals/hashCode contract
		// at the cost of spreading poorly in hash tables.
		return 1;
	}

	@Override
	public String toString()
	{
		return "MM_2R3Ws_ABSTRACT()";
	}
}
