/*
 * Shared base for the two-reads-or-one-write macro variants. It fixes their port capability to
 * "2Ror1W" and passes it to the MemoirMacro constructor, together with runner, context, frequency,
 * word count and bit width.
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

@EqualsAndHashCode
@ToString
public abstract class MM_2Ror1W_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * Built once and passed by every subclass instance through this constructor.
     */
    public static final PortCapability PORTCAP = PortCapability.portCap("2Ror1W");


    public MM_2Ror1W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }


}
