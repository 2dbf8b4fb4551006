/*
 * Base for the 1R1W macros: each subclass passes its runner, context, frequency, words and bits to
 * MemoirMacro, along with the fixed PORTCAP of 1R1W.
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

/**
 * The generated equality leaves out the superclass; the subclasses shown replace it with their
 * own.
 */
@Data @EqualsAndHashCode(callSuper = false)
public abstract class MM_1R1W_ABSTRACT extends MemoirMacro implements MacroLike  {
    public static final PortCapability PORTCAP = PortCapability.portCap("1R1W");

    public MM_1R1W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency,
            Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
