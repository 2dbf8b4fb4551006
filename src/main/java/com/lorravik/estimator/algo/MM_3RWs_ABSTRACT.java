/*
 * Shared base for the 3RWs macro family: its only constructor hands PORTCAP to MemoirMacro
 * together with frequency, words and bits, so every subclass reports the 3RWs port capability.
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

@EqualsAndHashCode(callSuper = false)
@ToString
public abstract class MM_3RWs_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * Created once with the class and shared by every instance.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("3RWs");

    public MM_3RWs_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
