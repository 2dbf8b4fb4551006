/*
 * Shared base for the 4R4W composite macros that fixes the port capability passed to MemoirMacro,
 * so subclasses supply only the runner, context, frequency, words and bits.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

@lombok.EqualsAndHashCode(callSuper = false)
@lombok.ToString
public abstract class MM_4R4W_ABSTRACT extends MemoirMacro implements MacroLike {

	/**
	 * Built once and passed to every instance's parent constructor.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("4R4W");

	public MM_4R4W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		super(ar, ax, PORTCAP, frequency, words, bits);
	}
	
}
