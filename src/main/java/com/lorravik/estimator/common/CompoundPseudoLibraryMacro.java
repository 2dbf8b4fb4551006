/*
 * Adds a bank count, lpbc, and a second sub-factor, bsubpf, to the compound macro. Both appear in
 * summary, lpbc is the single entry of getNumBanks, and both break ties in compareVariability.
 * Both are left out of equals and hashCode, so equality still depends only on the inherited spCell
 * comparison.
 */
package com.lorravik.estimator.common;

import com.lorravik.estimator.algo.AlgoRunner;
import com.lorravik.estimator.algo.common.NumBanks;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EqualsAndHashCode(callSuper = true, exclude = {"lpbc", "bsubpf"})
@ToString(callSuper = true)
final public class CompoundPseudoLibraryMacro extends CompoundLibraryMacro {
	final private static Logger L = LoggerFactory.getLogger(CompoundPseudoLibraryMacro.class);

	@Getter
	final private BankCount lpbc;
	@Getter
	final private int bsubpf;

	public CompoundPseudoLibraryMacro (final AlgoRunner ar, final PortCapability portCapability, final Frequency frequency, final PumpingFactor pf,
		final Frequency operatingFrequency,
		final Words words, final Bits bits, final int subpf,
		final BankCount lpbc, final int bsubpf, final GeneralSuperPackedCell spCell) {
		super(ar, portCapability, frequency, pf, operatingFrequency, words, bits, subpf, spCell);
		this.lpbc = lpbc;
		this.bsubpf = bsubpf;
	}
	
	@Override
	public String summary () {
		// Unlike the parent, the pumping factor is marked with "x", and banks plus bsubpf are
		// appended.
		return "CM(" + getPortCapability().summary() + "," + getFrequency().summary() +
			(PumpingFactor.ONE.equals(getPf()) ? "" :  "x" + getPf()) + "(" + maxFrequency().summary() + ")," +
				getWords().summary() + "x" + getBits().summary() + "," + getArea().summary() + "(" + getCellArea().summary() + ")," +
				getMaxPower().summary() + "(" + getStaticPower().summary() +
					"),SUB=" + getSubpf() + ",BANKS=" + lpbc.summary() + "(x"  + bsubpf + ")," +
						getSpCell().summary()+ ")";
	}

 	@Override
	public NumBanks getNumBanks() {
		return new NumBanks(new BankCount[]{lpbc});
	}

 	@Override
	public Integer compareVariability(MacroLike o1) {
		if (this.getClass() != o1.getClass()) {
			throw new EstimatorRuntimeException("Cannot compare variablity of " + this.getClass().getName() + " and " + o1.getClass().getName());
		}
		CompoundPseudoLibraryMacro o = (CompoundPseudoLibraryMacro)o1;
		// Compares subpf first, then lpbc, then bsubpf. Example: equal subpf with lpbc 4 against 2
		// returns 2. A full tie logs at debug and returns 0.
		Integer c = getSubpf() - o.getSubpf();
		
		if (c == 0) {
			c = lpbc.intValue() -  o.lpbc.intValue();
			if (c == 0) {
				c = bsubpf - o.bsubpf;
				if (c == 0) {
					L.debug("Having a hard time determining variability between\n" + this.summary() + 
						"\n" + o.summary());
				}
			}
		}
		return c;
	}
}
