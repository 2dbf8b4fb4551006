/*
 * Abstract base for the 4K1L macros: its constructor passes the shared 4K1L port capability to
 * MemoirMacro, so every subclass reports that capability without naming it. Lombok generates
 * toString, equals and hashCode, leaving the superclass fields out.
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
@EqualsAndHashCode(callSuper = false)
public abstract class MM_4K1L_ABSTRACT extends MemoirMacro implements MacroLike {
	public static final PortCapability PORTCAP = PortCapability.portCap("4K1L");

	public MM_4K1L_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
		super(ar, ax, PORTCAP, frequency, words, bits);
	}
}
