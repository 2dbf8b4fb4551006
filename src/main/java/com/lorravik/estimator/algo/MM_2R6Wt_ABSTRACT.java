/*
 * Common base for 2R6Wt macro variants that fixes the port capability passed to MemoirMacro as
 * "2R6Wt". It holds no state of its own, so its equals accepts any two instances whose canEqual
 * checks agree, and its hashCode is the constant 1. Both subclasses shown here replace these
 * methods.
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

public abstract class MM_2R6Wt_ABSTRACT extends MemoirMacro
        implements MacroLike  // 2R6Wt
{
    public final static PortCapability PORTCAP = portCap("2R6Wt");

    public MM_2R6Wt_ABSTRACT(AlgoRunner ar, AlgoContext ax,
                             Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MM_2R6Wt_ABSTRACT)) return false;
        MM_2R6Wt_ABSTRACT other = (MM_2R6Wt_ABSTRACT) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality
        // with plain instances.
        if (!other.canEqual(this)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof MM_2R6Wt_ABSTRACT;
    }

    public int hashCode() {
        return 1;
    }

    public String toString() {
        return "MM_2R6Wt_ABSTRACT()";
    }
}
