/*
 * Base type for 4R4W1p macros. It fixes the port capability handed to MemoirMacro, so subclasses
 * pass only runner, context, frequency, words and bits.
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

/**
 * The Class MM_4R4W1p_ABSTRACT.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public abstract class MM_4R4W1p_ABSTRACT extends MemoirMacro	implements MacroLike {

	/**
	 * Looked up once when the class loads and shared by every 4R4W1p instance.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("4R4W1p");

	public MM_4R4W1p_ABSTRACT(
		AlgoRunner _ar, 
		AlgoContext _ax, 
		Frequency f, Words w, Bits b) {
		super(_ar, _ax, PORTCAP, f, w, b);
	}

}
