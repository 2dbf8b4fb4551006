/*
 * Base for 1R3Ws macro variants: it passes the fixed "1R3Ws" port capability to MemoirMacro, so
 * subclasses supply only the runner, context, frequency, words and bits.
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
public abstract class MM_1R3Ws_ABSTRACT extends MemoirMacro implements MacroLike {
    /**
     * Created once when the class loads and shared by every instance.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("1R3Ws");

    public MM_1R3Ws_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
