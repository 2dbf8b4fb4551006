package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

/**
 * Fixes the port capability to "2R4Ws" for every subclass by passing PORTCAP to MemoirMacro.
 */
public abstract
class MM_2R4Ws_ABSTRACT // abstract template for 2R4Ws macros
extends MemoirMacro
implements MacroLike
{

	public static final PortCapability PORTCAP = PortCapability.portCap("2R4Ws");
	
	public MM_2R4Ws_ABSTRACT(
			             final AlgoRunner ar,
		                 final AlgoContext ax,
	                     final Frequency frequency, 
	                     final Words words, 
	                     final Bits bits) {
		super(ar,ax,PORTCAP,frequency,words,bits);
	}
	
	// types()       goes to MacroLike, is actually in MM_2R4Ws, MM_2R4Ws_MEMOIR
	// getMacroDynamicPower() goes to MacroLike, is actually in MM_2R4Ws, MM_2R4Ws_MEMOIR
	// getActualAlgo()  goes to MacroLike, is actually in MM_2R4Ws, MM_2R4Ws_MEMOIR
	
	// SO, no abstract methods in this class.

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MM_2R4Ws_ABSTRACT)) return false;
        final MM_2R4Ws_ABSTRACT other = (MM_2R4Ws_ABSTRACT) o;
        if (!other.canEqual(this)) return false;
        // Any two instances that accept each other through canEqual are treated as equal, since
        // this level has no state to compare. Subclasses add their own fields to the comparison.
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MM_2R4Ws_ABSTRACT;
    }

    @Override
    public int hashCode() {
        // The constant hash of 1 stays consistent with the stateless equals above.
        return 1;
    }

    @Override
    public String toString() {
        return "MM_2R4Ws_ABSTRACT()";
    }
	
}
