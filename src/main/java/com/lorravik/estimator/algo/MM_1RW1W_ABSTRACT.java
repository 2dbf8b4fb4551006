/*
 * Base type for the 1RW1W macros here: it passes the fixed 1RW1W port capability to MemoirMacro
 * along with the caller's frequency, words and bits. Its equals treats any two instances that
 * accept each other through canEqual as equal, and the constant hash of 1 matches that. Each of
 * the four subclasses in this document replaces both methods with its own content-based version.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_1RW1W_ABSTRACT extends MemoirMacro implements MacroLike {
    public final static PortCapability PORTCAP = PortCapability.portCap("1RW1W");

    public MM_1RW1W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MM_1RW1W_ABSTRACT)) {
            return false;
        }
        MM_1RW1W_ABSTRACT other = (MM_1RW1W_ABSTRACT) o;
        // Asking the other object's canEqual keeps the test symmetric when a subclass narrows
        // canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof MM_1RW1W_ABSTRACT;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return "MM_1RW1W_ABSTRACT()";
    }

}
