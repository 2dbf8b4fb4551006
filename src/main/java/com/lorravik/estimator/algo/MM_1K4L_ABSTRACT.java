/*
 * Base for 1K4L macros: it hands the fixed 1K4L port capability to MemoirMacro and defines a
 * default equality in which any two instances are equal. Subclasses narrow that by overriding
 * equals, hashCode and canEqual.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_1K4L_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * Port capability that every subclass passes up through this constructor.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("1K4L");

    public MM_1K4L_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, MM_1K4L_ABSTRACT.PORTCAP, frequency, words, bits);
    }

    /**
     * True for any MM_1K4L_ABSTRACT whose canEqual accepts this object; no fields are compared.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MM_1K4L_ABSTRACT)) {
            return false;
        }
        final MM_1K4L_ABSTRACT other = (MM_1K4L_ABSTRACT) o;
        if (!other.canEqual(this)) {
            return false;
        }
        return true;
    }

    /**
     * When a subclass overrides this to accept only its own type, base.equals(sub) returns false,
     * which matches sub.equals(base).
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MM_1K4L_ABSTRACT;
    }

    /**
     * A constant value, consistent with equals treating every instance alike.
     */
    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return "MM_1K4L_ABSTRACT()";
    }
}
