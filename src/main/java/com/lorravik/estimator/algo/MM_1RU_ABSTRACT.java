/*
 * Base for each 1RU macro variant. It fixes the port capability "1RU" and passes it, together with
 * frequency, words and bits, to the MemoirMacro constructor.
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
public abstract class MM_1RU_ABSTRACT extends MemoirMacro implements MacroLike {
    /**
     * Shared by every subclass instance, so all of them report the same "1RU" capability.
     */
    public static final PortCapability PORTCAP = portCap("1RU");

    public MM_1RU_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency,words,bits);
    }

}
