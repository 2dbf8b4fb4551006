/*
 * Base for every 1R8M macro, including the delegating wrapper and MM_1R8M_M80. It pins the port
 * capability to the shared "1R8M" value, so subclasses pass only the runner, context, frequency,
 * words and bits up to MemoirMacro.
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
public abstract class MM_1R8M_ABSTRACT extends MemoirMacro implements MacroLike {
    /**
     * Shared by all subclasses and built once when the class loads.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("1R8M");

    public MM_1R8M_ABSTRACT(AlgoRunner ar,
                            AlgoContext ax,
                            Frequency frequency,
                            Words words,
                            Bits bits)
    {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }

}
