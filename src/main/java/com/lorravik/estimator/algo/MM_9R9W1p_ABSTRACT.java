/*
 * Common base for the 9R9W1p macro family. Its constructor passes the fixed port capability
 * PORTCAP to MemoirMacro, so every subclass carries the same capability.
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

import static com.lorravik.estimator.common.PortCapability.portCap;

/**
 * The generated equals and hashCode ignore MemoirMacro's fields. The subclasses shown here
 * override both.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public abstract class MM_9R9W1p_ABSTRACT extends MemoirMacro implements MacroLike {
	public static final PortCapability PORTCAP = portCap("9R9W1p");
	
	public MM_9R9W1p_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		super(ar, ax, PORTCAP, frequency, words, bits);
	}
}
