/*
 * Common parent of the 1R3W1p macros: it passes the shared 1R3W1p port capability, with runner,
 * context, frequency, words and bits, on to MemoirMacro.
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
public abstract class MM_1R3W1p_ABSTRACT
        extends MemoirMacro
        implements MacroLike {
    /**
     * Created once when the class loads and shared by every instance through the constructor.
     */
    public final static PortCapability PORTCAP = PortCapability.portCap("1R3W1p");

    public MM_1R3W1p_ABSTRACT(final AlgoRunner ar,
            final AlgoContext ax, final Frequency f,
            final Words w, final Bits b) {
        super(ar, ax, PORTCAP, f, w, b);
    }
}
