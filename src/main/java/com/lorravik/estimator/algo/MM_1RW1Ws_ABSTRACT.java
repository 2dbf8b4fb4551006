/*
 * Common base for the 1RW1Ws macro variants, which fixes their port capability to "1RW1Ws". It
 * passes that capability, together with the runner, context, frequency, words and bits, to
 * MemoirMacro, and leaves algorithm names, power and sizing to subclasses.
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

@EqualsAndHashCode(callSuper = false)
@ToString
public abstract class MM_1RW1Ws_ABSTRACT extends MemoirMacro implements MacroLike {
    /**
     * Built once when the class loads and shared by every 1RW1Ws variant's superclass constructor.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("1RW1Ws");

    public MM_1RW1Ws_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
