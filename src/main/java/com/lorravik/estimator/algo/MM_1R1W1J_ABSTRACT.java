/*
 * Base for macros offering the "1R1W1J" port capability: the constructor hands the shared PORTCAP
 * constant to MemoirMacro with the given frequency, words and bits, so every subclass carries that
 * capability.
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

@EqualsAndHashCode
@ToString
public abstract class MM_1R1W1J_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * Created once and shared by every instance.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("1R1W1J");
    
    public MM_1R1W1J_ABSTRACT (AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }

}
