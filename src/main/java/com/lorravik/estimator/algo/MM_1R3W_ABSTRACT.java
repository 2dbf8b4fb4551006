/*
 * Shared parent for macros with a 1R3W port capability. Its constructor passes frequency, words
 * and bits up to the parent together with the one PORTCAP value, so a subclass cannot pick a
 * different capability through this constructor.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

import lombok.Data;
import lombok.EqualsAndHashCode;

@SuppressWarnings("uninitialized")
@Data
@EqualsAndHashCode(callSuper = false)
public abstract class MM_1R3W_ABSTRACT extends MemoirMacro implements MacroLike {
    /**
     * Built once when the class loads, and every instance of every subclass passes this same value
     * to the parent.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("1R3W");
    public MM_1R3W_ABSTRACT(final AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
