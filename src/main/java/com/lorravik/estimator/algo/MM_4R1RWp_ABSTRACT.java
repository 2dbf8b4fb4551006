/*
 * Fixes the port capability "4R1RWp" for this macro family and passes it to MemoirMacro along with
 * the runner, context, frequency, words and bits. Lombok's equals and hashCode leave out
 * superclass fields.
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

@Data
@EqualsAndHashCode(callSuper = false)
public abstract class MM_4R1RWp_ABSTRACT extends MemoirMacro implements MacroLike
{
	/**
	 * Shared by every subclass through the constructor below.
	 */
	public static final PortCapability PORTCAP = PortCapability.portCap("4R1RWp");

	public MM_4R1RWp_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits)
	{
		super(ar, ax, PORTCAP, frequency, words, bits);
	}
}
