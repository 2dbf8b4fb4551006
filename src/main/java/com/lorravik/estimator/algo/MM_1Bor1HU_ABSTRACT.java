/*
 * Common base for every 1Bor1HU variant: its constructor passes the runner, context and sizes to
 * MemoirMacro together with one port capability built once from "1Bor1HU", so all variants share
 * the same ports.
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
public abstract class MM_1Bor1HU_ABSTRACT extends MemoirMacro implements MacroLike {
    public static final PortCapability PORTCAP = PortCapability.portCap("1Bor1HU");

    public MM_1Bor1HU_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
