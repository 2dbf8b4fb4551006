/*
 * Base type for the 8R20W1p family that fixes the port capability, so each subclass passes only
 * runner, context, frequency, words and bits. The shared PORTCAP constant goes to MemoirMacro for
 * every instance.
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
public abstract class MM_8R20W1p_ABSTRACT extends MemoirMacro
        implements MacroLike {

    /**
     * One shared constant, created once when the class loads, supplies the same port capability to
     * every subclass instance.
     */
    public static final PortCapability PORTCAP = PortCapability
            .portCap("8R20W1p");

    public MM_8R20W1p_ABSTRACT(
            AlgoRunner ar,
            AlgoContext ax,
            Frequency frequency,
            Words words,
            Bits bits
    ) {
        super(ar, ax, PORTCAP, frequency, words, bits);

    }
}
