/*
 * Fixes the "3R4Wt" port capability for a family of macros, so subclasses never supply one. The
 * constructor forwards the runner, context, frequency, words and bits, together with that
 * constant, to MemoirMacro.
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
public abstract class MM_3R4Wt_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * Resolved once when the class loads and shared by every subclass instance.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("3R4Wt");


    public MM_3R4Wt_ABSTRACT(AlgoRunner _ar,
                    AlgoContext _ax,
                    Frequency F,
                    Words words,
                    Bits bits) {
        super(_ar,_ax, PORTCAP, F, words, bits);
    }


}
