/*
 * Base for every 2R1RW macro variant. The port capability "2R1RW" is built once in a shared
 * constant and handed to the MemoirMacro constructor, so subclasses supply only the runner,
 * context, frequency, words and bits.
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

@EqualsAndHashCode(doNotUseGetters = false, callSuper = false, onlyExplicitlyIncluded = false)
@ToString
public abstract class MM_2R1RW_ABSTRACT extends MemoirMacro implements MacroLike {
	public static final PortCapability PORTCAP = PortCapability.portCap("2R1RW");
	public MM_2R1RW_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		super(ar, ax, PORTCAP, frequency, words, bits);
	}
}
