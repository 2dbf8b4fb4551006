/*
 * Common superclass for the 2RU variants that fixes the port capability to "2RU" for every
 * instance, leaving frequency, words and bits to the caller.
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
import lombok.EqualsAndHashCode;

/** Base class for 2RU macros.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public abstract class MM_2RU_ABSTRACT extends MemoirMacro implements MacroLike {
    
    /**
     * Built once and shared by all subclass instances.
     */
    public static final PortCapability PORTCAP = portCap("2RU");
    
    /**
     * PORTCAP is passed in place of any caller-chosen capability.
     */
    public MM_2RU_ABSTRACT(AlgoRunner _ar, AlgoContext _ax, Frequency frequency, Words words, Bits bits) {
        super(_ar, _ax, PORTCAP, frequency, words, bits);
    }    
}
