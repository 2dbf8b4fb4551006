/*
 * Base for 2R1W3M2D macros: every subclass hands the one shared PORTCAP, built from the label
 * "2R1W3M2D", to the MemoirMacro constructor along with its frequency, word count and bit width.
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

@lombok.EqualsAndHashCode(callSuper = false)
@lombok.ToString
public abstract class MM_2R1W3M2D_ABSTRACT extends MemoirMacro implements MacroLike {
	// Port capabilities
	public static final PortCapability PORTCAP = portCap("2R1W3M2D");

	public MM_2R1W3M2D_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words nWords, Bits wBits) {
		super(ar, ax, PORTCAP, frequency, nWords, wBits);
	}
}
