/*
 * Base class for the 4Ror2R1Wor2W macros: its constructor passes the shared PORTCAP to MemoirMacro
 * along with the given frequency, words and bits. Lombok generates toString and equals/hashCode
 * without superclass state, and the subclasses override them.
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

@ToString @EqualsAndHashCode(callSuper=false) abstract public class MM_4Ror2R1Wor2W_ABSTRACT extends MemoirMacro implements MacroLike
{
	public static final PortCapability PORTCAP = PortCapability.portCap("4Ror2R1Wor2W");
	
	public MM_4Ror2R1Wor2W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits){
		super(ar, ax, PORTCAP, frequency, words, bits);
	}
	
}
