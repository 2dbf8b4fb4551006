/*
 * Base for macros with the 3R1Ws port capability. Every subclass passes its frequency, words and
 * bits to MemoirMacro together with the shared PORTCAP constant, so a subclass cannot choose a
 * different capability.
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
@EqualsAndHashCode(callSuper=false)
public abstract class MM_3R1Ws_ABSTRACT extends MemoirMacro implements MacroLike {
	public static final PortCapability PORTCAP = PortCapability.<PortCapability>portCap("3R1Ws");

	public MM_3R1Ws_ABSTRACT(
			final AlgoRunner ar
			, final AlgoContext ax
			, final Frequency frequency
			, final Words words
			, final Bits bits
			) {
		super(ar,ax,PORTCAP,frequency,words,bits);
	}

}
