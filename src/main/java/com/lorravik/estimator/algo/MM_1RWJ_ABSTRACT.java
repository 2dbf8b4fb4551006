/*
 * Common base of the 1RWJ macros: it fixes the port capability to "1RWJ" and passes it to
 * MemoirMacro together with frequency, words and bits, while the subclasses shown supply types,
 * power and latency.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
public abstract class MM_1RWJ_ABSTRACT extends MemoirMacro
        implements MacroLike {

    /**
     * Built once and shared by every instance of every subclass.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("1RWJ");

    public MM_1RWJ_ABSTRACT(
            final AlgoRunner ar,
            final AlgoContext ax,
            final Frequency frequency,
            final Words words,
            final Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
