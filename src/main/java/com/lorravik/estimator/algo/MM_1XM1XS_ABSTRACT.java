/*
 * Common base for 1XM1XS macros; it fixes the port capability to 1XM1XS and passes it on to
 * MemoirMacro with the frequency, words and bits.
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

@EqualsAndHashCode(callSuper = false)
@ToString
public abstract class MM_1XM1XS_ABSTRACT extends MemoirMacro implements MacroLike {
	/**
	 * One capability value shared by every subclass instance.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("1XM1XS");
	public MM_1XM1XS_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		super(ar, ax, PORTCAP, frequency, words, bits);
	}

}
