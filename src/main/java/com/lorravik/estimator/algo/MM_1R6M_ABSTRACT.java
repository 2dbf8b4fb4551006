/*
 * Common base for the 1R6M macros: it binds the 1R6M port capability into the MemoirMacro
 * constructor, so subclasses pass only the runner, context, frequency, words and bits.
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
public abstract class MM_1R6M_ABSTRACT extends MemoirMacro implements MacroLike {
	/**
	 * A single shared instance built from "1R6M", separate from the capability of the 1R6M2D base.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("1R6M");

	public MM_1R6M_ABSTRACT(
			AlgoRunner ar,
			AlgoContext ax,
			Frequency frequency,
			Words words,
			Bits bits
	) {

		super(ar, ax, MM_1R6M_ABSTRACT.PORTCAP, frequency, words, bits);
	}
}
