/*
 * Base for 1R4Ws macros: it passes the fixed 1R4Ws port capability to MemoirMacro, together with
 * the runner, context, frequency, words and bits that a subclass supplies.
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
import lombok.NonNull;

import static com.lorravik.estimator.common.PortCapability.portCap;

@Data
@EqualsAndHashCode(callSuper = false)
public abstract class MM_1R4Ws_ABSTRACT extends MemoirMacro implements MacroLike {
    /**
     * Subclasses never choose the port capability; each constructor passes this one.
     */
    @NonNull
    public static final PortCapability PORTCAP = portCap("1R4Ws");

    public MM_1R4Ws_ABSTRACT(AlgoRunner ar, AlgoContext ax, final Frequency frequency, final Words words, final Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
