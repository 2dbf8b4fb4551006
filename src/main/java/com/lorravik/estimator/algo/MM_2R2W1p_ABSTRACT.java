/*
 * Common base for the 2R2W1p macro variants. Each subclass passes runner, context, frequency,
 * words and bits, and this class adds the shared port capability before calling the MemoirMacro
 * constructor.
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
public abstract class MM_2R2W1p_ABSTRACT extends MemoirMacro implements MacroLike {
	/**
	 * Built once from the "2R2W1p" label and shared by every subclass through the constructor
	 * below.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("2R2W1p");

	public MM_2R2W1p_ABSTRACT(final AlgoRunner ar, final AlgoContext ax, final Frequency frequency, final Words words,
			final Bits bits) {
		super(ar, ax, PORTCAP, frequency, words, bits);
	}

}
