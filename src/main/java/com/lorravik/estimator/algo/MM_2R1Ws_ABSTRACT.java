/*
 * Common base for the 2R1Ws macro variants: it fixes the port capability to "2R1Ws" and passes it
 * with frequency, words and bits to MemoirMacro, so subclasses supply only the remaining figures.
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

@Data
public abstract class MM_2R1Ws_ABSTRACT extends MemoirMacro implements MacroLike {
    /**
     * There is one shared instance, and every constructor call hands this same object to
     * MemoirMacro.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("2R1Ws");
    public MM_2R1Ws_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, com.lorravik.estimator.common.Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
