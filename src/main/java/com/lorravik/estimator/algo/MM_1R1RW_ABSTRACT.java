/*
 * Common base for the 1R1RW macro variants. It passes the shared "1R1RW" port capability to the
 * MemoirMacro superclass, so subclasses supply only the runner, context, frequency, words and
 * bits.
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

@EqualsAndHashCode(doNotUseGetters = true, callSuper = false)
@ToString
public abstract class MM_1R1RW_ABSTRACT extends MemoirMacro implements MacroLike {

	/**
	 * Created once when the class loads and shared by every subclass instance.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("1R1RW");

	public MM_1R1RW_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		super(ar, ax, PORTCAP, frequency, words, bits);
	}
}
