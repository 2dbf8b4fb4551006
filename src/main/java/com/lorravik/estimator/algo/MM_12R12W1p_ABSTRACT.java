/*
 * Abstract base for macros of port capability 12R12W1p: its constructor passes the fixed PORTCAP
 * to MemoirMacro, so subclasses supply only runner, context, frequency, words and bits.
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

@SuppressWarnings("serial")
@Data
@EqualsAndHashCode(callSuper=false)
public abstract class MM_12R12W1p_ABSTRACT
		extends MemoirMacro implements MacroLike {
	/**
	 * Built once, when the class is initialised, from the string 12R12W1p.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("12R12W1p");

	public MM_12R12W1p_ABSTRACT(AlgoRunner algoRunner,
			AlgoContext algoContext, Frequency frequency, Words words, Bits bits) {
		super(algoRunner, algoContext, 
				PORTCAP,
				frequency, words, bits);
	}
	
}
