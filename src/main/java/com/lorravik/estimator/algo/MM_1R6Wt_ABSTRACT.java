/*
 * Fixes the port capability at "1R6Wt" for every macro derived from this class, so subclasses
 * supply only the runner, context, frequency, words and bits that MemoirMacro also needs.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

@lombok.ToString
@lombok.EqualsAndHashCode(callSuper = false)
public abstract class MM_1R6Wt_ABSTRACT extends MemoirMacro implements MacroLike {
    /**
     * Built once when the class loads, and each constructor passes this same shared instance up to
     * MemoirMacro.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("1R6Wt");
    
    public MM_1R6Wt_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
