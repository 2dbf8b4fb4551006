/*
 * Shared base for the 2R1W4M2D macros, which fixes their port capability to the 2R1W4M2D label
 * when it constructs the MemoirMacro superclass.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

/* Base class for MM_2R1W4M2D_* */
public abstract
class MM_2R1W4M2D_ABSTRACT
    extends MemoirMacro
    implements MacroLike
{

    /**
     * Parsed once and handed to every subclass instance through the constructor.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("2R1W4M2D");

    public MM_2R1W4M2D_ABSTRACT(final AlgoRunner _ar,
                                final AlgoContext ax,
                                final Frequency frequency,
                                final Words words,
                                final Bits bits) {
        super(_ar, ax,PORTCAP, frequency, words, bits);
    }

    @Override
    public boolean equals(final Object o) {
        // Any two instances that accept each other through canEqual are equal here, because the
        // base holds no instance state of its own to compare.
        if (o == this) return true;
        if (!(o instanceof MM_2R1W4M2D_ABSTRACT)) return false;
        final MM_2R1W4M2D_ABSTRACT other = (MM_2R1W4M2D_ABSTRACT) o;
        if (!other.canEqual(this)) return false;
        return true;
    }
    protected boolean canEqual(final Object other) {
        return other instanceof MM_2R1W4M2D_ABSTRACT;
    }

    @Override
    public int hashCode() {
        // A constant value is consistent with equals above, which treats all mutually accepting
        // instances as equal.
        return 1;
    }
    @Override
    public String toString() {
        return "MM_2R1W4M2D_ABSTRACT()";
    }
}
