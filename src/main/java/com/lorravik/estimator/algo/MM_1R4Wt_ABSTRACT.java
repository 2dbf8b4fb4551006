/*
 * Common base for 1R4Wt macros that passes the fixed "1R4Wt" port capability to MemoirMacro along
 * with frequency, words and bits.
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

@Data
@EqualsAndHashCode(callSuper = false)
public abstract class MM_1R4Wt_ABSTRACT extends MemoirMacro implements MacroLike {
    public static final PortCapability PORTCAP = PortCapability.portCap("1R4Wt");
    
    public MM_1R4Wt_ABSTRACT (
        AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits
    ) {
        // Every subclass goes through this constructor, so all of them report PORTCAP.
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}
