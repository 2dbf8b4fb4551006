/*
 * Shared base for the 1R1W1p macros: it hands MemoirMacro the fixed PORTCAP capability along with
 * the given runner, context, frequency, words and bits.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

@SuppressWarnings("WeakerAccess")
@lombok.Data
public abstract class MM_1R1W1p_ABSTRACT extends MemoirMacro
        implements MacroLike
{
    /**
     * Created once and shared by every subclass instance.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("1R1W1p");

    public MM_1R1W1p_ABSTRACT(AlgoRunner ar,
                              AlgoContext ax, Frequency frequency, Words words, Bits bits)
    {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
