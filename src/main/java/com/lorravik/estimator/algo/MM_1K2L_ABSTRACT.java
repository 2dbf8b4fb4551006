/*
 * Base for 1K2L macros that fixes their port capability to the shared PORTCAP and passes it, with
 * the given frequency, words and bits, to the MemoirMacro constructor.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

import lombok.Data;

@Data
public abstract class MM_1K2L_ABSTRACT extends MemoirMacro implements MacroLike
{
    /**
     * One static instance shared by every subclass, including MM_1K2L, MM_1K2L_MEMOIR and
     * MM_1K2L_A404.
     */
    public static final PortCapability PORTCAP = portCap("1K2L");

    //----------------------------------------------------------------------------------
    public MM_1K2L_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits)
    //----------------------------------------------------------------------------------
    {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
