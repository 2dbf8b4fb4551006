/*
 * Common parent for the 4Ror2R1W wrapper classes. The constructor pins the port capability to
 * PORTCAP and passes frequency, words and bits to MemoirMacro.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

import lombok.Data;

@Data
public abstract class MM_4Ror2R1W_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * One instance per class load, shared by every subclass instance.
     */
    public static final PortCapability PORTCAP = portCap("4Ror2R1W");

    public MM_4Ror2R1W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
