/*
 * Base for macros with the 2R8W1p port capability. Subclass constructors pass their runner,
 * context, frequency, words and bits through, and this class inserts the shared PORTCAP before
 * handing them all to MemoirMacro.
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
public abstract class MM_2R8W1p_ABSTRACT extends MemoirMacro implements MacroLike {
    public static final PortCapability PORTCAP = PortCapability.portCap("2R8W1p");
    public MM_2R8W1p_ABSTRACT(AlgoRunner ar,
                              AlgoContext ax,
                              Frequency frequency,
                              Words words,
                              Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
