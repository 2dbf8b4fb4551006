/*
 * Shared base for every 4Ror2W variant: it fixes the port capability to 4Ror2W when calling the
 * MemoirMacro constructor, so subclasses pass only runner, context, frequency, words and bits.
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

@EqualsAndHashCode @ToString
public abstract class MM_4Ror2W_ABSTRACT extends MemoirMacro implements MacroLike {
    /**
     * One capability instance, looked up once and handed to every subclass's super constructor.
     */
    public static final PortCapability PORTCAP  = PortCapability.portCap("4Ror2W");
    
    public MM_4Ror2W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
