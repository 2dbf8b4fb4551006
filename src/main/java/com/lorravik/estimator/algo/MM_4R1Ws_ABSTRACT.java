/*
 * Common base for the 4R1Ws macros. It fixes the port capability to the 4R1Ws value and hands it,
 * with the runner, context, frequency, words and bits, to the shared memory macro constructor.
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

import static com.lorravik.estimator.common.PortCapability.portCap;

@Data
public abstract class MM_4R1Ws_ABSTRACT
        extends MemoirMacro
        implements MacroLike {
    /**
     * Created once for the class and passed to every constructor call, so all subclasses report
     * the same capability object.
     */
    public static final PortCapability PORTCAP = portCap("4R1Ws");

    public MM_4R1Ws_ABSTRACT(
            final AlgoRunner ar,
            final AlgoContext ax,
            final Frequency frequency,
            final Words words,
            final Bits bits) {
        super(
                ar,
                ax,
                PORTCAP,
                frequency,
                words,
                bits);
    }
}
