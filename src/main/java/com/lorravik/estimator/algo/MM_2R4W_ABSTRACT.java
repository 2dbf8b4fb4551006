/*
 * Common base for the 2R4W macros: it fixes the port capability passed to MemoirMacro to 2R4W and
 * supplies default equality, hashing and text. Every instance of the base equals every other, and
 * the hash is a constant 1. Subclasses override these with their own fields.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

import static com.lorravik.estimator.common.PortCapability.portCap;

public abstract class MM_2R4W_ABSTRACT extends MemoirMacro implements MacroLike {
    /**
     * Built once and passed to every constructor call, so all subclasses share one 2R4W capability
     * object.
     */
    public final static PortCapability PORTCAP = portCap("2R4W");

    public MM_2R4W_ABSTRACT(final AlgoRunner ar, final AlgoContext algoContext, final Frequency frequency,
                            final Words words, final Bits bits) {
        super(ar, algoContext, PORTCAP, frequency, words, bits);
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MM_2R4W_ABSTRACT)) return false;
        final MM_2R4W_ABSTRACT other = (MM_2R4W_ABSTRACT) o;
        // canEqual lets a subclass that overrides it refuse to match a plain base instance; this
        // base compares no fields.
        if (!other.canEqual(this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MM_2R4W_ABSTRACT;
    }

    public int hashCode() {
        // A constant hash keeps the base consistent with an equals that compares nothing.
        return 1;
    }

    public String toString() {
        return "MM_2R4W_ABSTRACT()";
    }
}
