/*
 * Common base for 3Cor1A macros. Every subclass constructor passes the same 3Cor1A port
 * capability, created once in the static initializer, to MemoirMacro along with its frequency,
 * words and bits.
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
 * The class declares no instance fields, so the generated equality compares none here; subclasses
 * generate their own.
 */
@EqualsAndHashCode()
@ToString()
public abstract class MM_3Cor1A_ABSTRACT extends MemoirMacro implements MacroLike {
	
	public final static PortCapability PORTCAP;
	
	static {
		PORTCAP = PortCapability.portCap("3Cor1A");
	}
	
	public MM_3Cor1A_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency f, Words w, Bits b) {
		super(ar, ax, PORTCAP, f, w, b);
	}

}
