/*
 * Common base for 4Cor1A macros. It fixes the port capability handed to MemoirMacro as "4Cor1A",
 * leaving frequency, words and bits to each subclass's constructor.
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
public abstract class MM_4Cor1A_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * Built once through PortCapability.portCap and passed to every instance's superclass
     * constructor.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("4Cor1A");

    public MM_4Cor1A_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits)
    {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
