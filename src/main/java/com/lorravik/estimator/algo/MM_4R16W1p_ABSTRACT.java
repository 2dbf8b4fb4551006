/*
 * Shared base for the 4R16W1p macro variants: it fixes the port capability to the "4R16W1p" value
 * and passes it with frequency, words and bits to MemoirMacro.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

@lombok.EqualsAndHashCode(callSuper = false)
@lombok.ToString(callSuper = false)
public abstract class MM_4R16W1p_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * Built once when the class loads and shared by all subclasses, so each variant reports the
     * same port capability.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("4R16W1p");

    public MM_4R16W1p_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }

}
