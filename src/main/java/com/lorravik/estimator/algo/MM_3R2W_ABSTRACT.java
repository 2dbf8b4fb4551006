/*
 * Base for macros whose port capability is fixed to the "3R2W" key. Subclasses supply only
 * frequency, words and bits, and the constructor passes PORTCAP to MemoirMacro along with them.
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

@ToString
@EqualsAndHashCode(callSuper = false)
public abstract class MM_3R2W_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * Created once when the class loads and shared by all instances.
     */
    public static final PortCapability PORTCAP=PortCapability.portCap("3R2W");
    public MM_3R2W_ABSTRACT(AlgoRunner _ar, AlgoContext _ax, 
            Frequency frequency, Words words, Bits bits) {
        super(_ar, _ax, PORTCAP, 
                frequency, words, bits
                );
    }

}
