/*
 * Base type for 2R4W1p macros: it fixes the port capability passed to MemoirMacro to 2R4W1p, so
 * subclasses supply only the runner, context, frequency, words and bits. Lombok's equals, hashCode
 * and toString leave out the parent's state.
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
import lombok.ToString;

@Data
@ToString(callSuper=false)
@EqualsAndHashCode(callSuper=false)
public abstract class MM_2R4W1p_ABSTRACT extends MemoirMacro implements MacroLike {

	/**
	 * A single shared constant, so every subclass passes the same capability to the parent.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("2R4W1p");

	public MM_2R4W1p_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		super(ar, ax, PORTCAP, frequency, words, bits);
	}

}
