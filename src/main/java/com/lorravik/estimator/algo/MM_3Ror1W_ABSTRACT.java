package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

/**
 * Common parent of the 3Ror1W variants. It fixes their port capability to PORTCAP, so subclasses
 * pass only frequency, words and bits.
 */
@lombok.Data
@lombok.EqualsAndHashCode(callSuper=false)
public abstract class MM_3Ror1W_ABSTRACT extends MemoirMacro implements MacroLike {
	/**
	 * Looked up once by name when the class is initialised, so every instance reports this same
	 * capability object.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("3Ror1W");
	
	/**
	 * This is the only constructor, so no subclass can pass a port capability other than PORTCAP.
	 */
	public MM_3Ror1W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		// Every subclass shares the same 3Ror1W port capability instance.
		super(ar, ax, PORTCAP, frequency, words, bits);
	}	
}
