/*
 * Fixes the "3R6Wt" port capability for its subclasses. Each constructor call passes that constant
 * with the runner, context, frequency, words and bits to MemoirMacro, so subclasses cannot choose
 * a different capability.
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
public abstract class MM_3R6Wt_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * Resolved once when the class loads and shared by all subclass instances.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("3R6Wt");


    public MM_3R6Wt_ABSTRACT(AlgoRunner _ar,AlgoContext _ax,
                             Frequency F,
                             Words words,
                             Bits bits) {
        super(_ar,_ax, PORTCAP, F, words, bits);
    }


}
