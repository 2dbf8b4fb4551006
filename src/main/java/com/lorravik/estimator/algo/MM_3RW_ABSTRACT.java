/*
 * Serves as the common base for the 3RW macro variants: it fixes the port capability to "3RW" once
 * as a shared constant and passes it, with the caller's frequency, words and bits, to MemoirMacro,
 * so subclasses supply only their own cost model.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

@lombok.Data
public abstract class MM_3RW_ABSTRACT extends MemoirMacro implements MacroLike {
    public static final PortCapability PORTCAP = 
        PortCapability.portCap("3RW");
    public MM_3RW_ABSTRACT(AlgoRunner ar, AlgoContext ax,
        Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
