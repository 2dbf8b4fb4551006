/*
 * Base for 8Cor1A macros: the constructor passes the fixed PORTCAP to MemoirMacro, so subclasses
 * supply only runner, context, frequency, words and bits.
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

@EqualsAndHashCode
@ToString
public abstract class MM_8Cor1A_ABSTRACT extends MemoirMacro implements MacroLike {
	/**
	 * Every instance passes this one capability to its superclass.
	 */
	public final static PortCapability PORTCAP=PortCapability.portCap("8Cor1A");
	
	public MM_8Cor1A_ABSTRACT(final AlgoRunner ar,final AlgoContext ax, final Frequency frequency, final Words words, final Bits bits) {
		super(ar,ax,MM_8Cor1A_ABSTRACT.PORTCAP,frequency,words,bits);
	}
}
