/*
 * Common base for 1R2W1p macros that fixes the port capability to 1R2W1p. Subclasses then pass
 * only the runner, context, frequency, words and bits.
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

@ToString() @EqualsAndHashCode(callSuper = false)
public abstract class MM_1R2W1p_ABSTRACT extends MemoirMacro implements MacroLike {
	/**
	 * Static final, so every subclass hands the same capability object to MemoirMacro.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("1R2W1p");

	public MM_1R2W1p_ABSTRACT(AlgoRunner ar, AlgoContext _ax, Frequency frequency, Words words, Bits bits) {
		super(ar, _ax, PORTCAP, frequency, words, bits);
	}
}
