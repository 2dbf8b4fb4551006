/*
 * Fixes the port capability for every 4R4Ws macro, so subclasses pass only the runner, context,
 * frequency, words and bits on to the MemoirMacro constructor.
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

@EqualsAndHashCode(callSuper=false)
@ToString
public abstract class MM_4R4Ws_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * Built once from the "4R4Ws" label and shared by all instances and subclasses.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("4R4Ws");

    public MM_4R4Ws_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency f, Words w, Bits b) {
        super(ar, ax, PORTCAP, f, w, b);
    }
}
