/*
 * Base for each 1R8W macro variant. It fixes the port capability "1R8W" and passes it, together
 * with frequency, words and bits, to the MemoirMacro constructor.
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
import lombok.EqualsAndHashCode;

import static com.lorravik.estimator.common.PortCapability.portCap;

@Data
@EqualsAndHashCode(callSuper = false)
public abstract class MM_1R8W_ABSTRACT extends MemoirMacro implements MacroLike {
    /**
     * Shared by every subclass instance, so all of them report the same "1R8W" capability.
     */
    public static final PortCapability PORTCAP = portCap("1R8W");

    public MM_1R8W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency,words,bits);
    }

}
