/*
 * Serves as the base for every 3R1RW implementation by fixing the port capability to "3R1RW" in
 * the call to the MemoirMacro constructor, so subclasses pass only frequency, words and bits.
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
import lombok.experimental.Accessors;

@Accessors(fluent=false)
@Data
public abstract
class MM_3R1RW_ABSTRACT extends MemoirMacro implements MacroLike {

	/**
	 * Being static and final, this one capability instance is shared by all subclasses.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("3R1RW");

	public MM_3R1RW_ABSTRACT(AlgoRunner _ar, AlgoContext _ax, Frequency frequency, Words words, Bits bits) {
		super(_ar, _ax, PORTCAP, frequency, words, bits);
	}
}
