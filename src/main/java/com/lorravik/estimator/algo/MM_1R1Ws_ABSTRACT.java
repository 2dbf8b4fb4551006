/*
 * Common base for the 1R1Ws macro variants. It fixes the port capability to 1R1Ws and passes it,
 * with frequency, words and bits, to the MemoirMacro constructor, so subclasses pass only those
 * three values plus their own state.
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
public abstract class MM_1R1Ws_ABSTRACT extends MemoirMacro implements MacroLike {
    public static final PortCapability PORTCAP = PortCapability.portCap("1R1Ws");

    public MM_1R1Ws_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
