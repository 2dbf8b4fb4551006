/*
 * Common base for macros that expose the 2RWs port capability: it passes the fixed PORTCAP to
 * MemoirMacro along with frequency, words and bits.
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

import static com.lorravik.estimator.common.PortCapability.portCap;

@EqualsAndHashCode
@ToString
public abstract class MM_2RWs_ABSTRACT extends MemoirMacro implements MacroLike
{
    /**
     * Shared by every subclass, so all of them register under the same capability.
     */
    public static final PortCapability PORTCAP = portCap("2RWs");
    
    public MM_2RWs_ABSTRACT( AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits)
    {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
