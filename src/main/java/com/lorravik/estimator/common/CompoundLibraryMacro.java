/*
 * Describes a compound macro built on one spCell. Area, static power, latency, frequency limits,
 * cell counts and refresh behaviour are all delegated to spCell, with operatingFrequency passed
 * along where needed. Total dynamic power is summed over the port capability's sub-capabilities
 * and cached in dpRef. cleanupBeforeReporting clears that cache, so the next call recomputes it.
 * The read, write and activity queries return null, so only totals are available. Equality and
 * hashing depend on spCell alone.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.AlgoRunner;
import com.lorravik.estimator.algo.common.NumBanks;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
@ToString
public class CompoundLibraryMacro implements MacroLike, Summarizable {
	final private static Logger L = LoggerFactory.getLogger(CompoundLibraryMacro.class);
	
	private static final long serialVersionUID = 4635967102403290516L;
	
	/**
	 * Only spCell is hashed, to match equals, so two macros sharing spCell compare equal even if
	 * their frequency, words or bits differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((spCell == null) ? 0 : spCell.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check keeps a CompoundPseudoLibraryMacro from ever equalling a base
		// instance.
		if (getClass() != obj.getClass())
			return false;
		CompoundLibraryMacro other = (CompoundLibraryMacro) obj;
		if (spCell == null) {
			if (other.spCell != null)
				return false;
		} else if (!spCell.equals(other.spCell))
			return false;
		return true;
	}
	
	@Override
	public String summary() {
		// The pumping factor is printed after ":" only when it is not ONE.
		return "CM(" + getPortCapability().summary() + "," + getFrequency().summary() + 
			(PumpingFactor.ONE.equals(getPf()) ? "" : ":" + getPf()) + "(" + maxFrequency().summary() + ")," +
				getWords().summary() + "x" + getBits().summary() + "," + getArea().summary() + "(" + getCellArea().summary() + ")," +
				getMaxPower().summary() + "(" + getStaticPower().summary() + "),SUB=" + getSubpf() + "," + getSpCell().summary()+ ")";
	}

	@Override
	public MemType getMemoryType() {
		return MemType.CM;
	}
	
	@Override
	public Frequency minFrequency() {
		return spCell.minFrequency();
	}

	@Override
	public Frequency maxFrequency() {
		return spCell.maxFrequency();
	}
	
	/**
	 * Every lazily filled cache must appear here, or it survives cleanupBeforeReporting.
	 */
	private List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.<AtomicReference<?>>newArrList();
		ret.add(dpRef);
		return ret;
	}
	
	@Override
	public void cleanupBeforeReporting() {
		for(AtomicReference<?> ref : allRefsToCleanupBeforeReporting()) {
			ref.set(null);
		}
		spCell.cleanupBeforeReporting();
	}
	
	@Override
	public Area getArea() {
		// Cell area plus unit gate area times the gate count; getGateCount returns 0.0, so the
		// added term is the gate area scaled by zero.
		return getCellArea().add(unitArea.getGate().getArea().mult(getGateCount()));
	}
	
	@Override
	public Area getCellArea() {
		return spCell.cellArea();
	}
	
	@Override
	public Double getGateCount() {
		return 0.0D;
	}
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		
		// The sum is computed on first use and stored; the check and the set are separate steps,
		// so concurrent first calls may each compute it.
		MacroDynamicPower mdyn = dpRef.get();
		if(mdyn == null) {
			mdyn = new MacroDynamicPower();
			// addForTotal returns the accumulated value, which is why mdyn is reassigned on each
			// sub-capability.
			for (PortCapability pc : portCapability.subPortCaps()) {
				mdyn = mdyn.addForTotal(pc, spCell.dynamicPowerBreakup(pc, operatingFrequency, bits));
			}
			dpRef.set(mdyn);
		}
		return mdyn;
	}
	
	@Override
	public DynamicPowerBreakup getDynamicPowerBreakupTotal(final PortCapability pc) {
		return getMacroDynamicPower().getForTotal(pc);
	}
	
	@Override
	public DynamicPowerBreakup getDynamicPowerBreakupRead(final PortCapability pc) {
		return null;
	}
	
	@Override
	public DynamicPowerBreakup getDynamicPowerBreakupWrite(final PortCapability pc) {
		return null;
	}
	
	@Override
	public Power getMaxDynamicPowerTotal() {
		return getMacroDynamicPower().maxForTotal();
	}
	@Override
	public Power getMaxDynamicPowerRead() {
		return null;
	}
	@Override
	public Power getMaxDynamicPowerWrite() {
		return null;
	}
	
	@Override
	public Power getStaticPower() {
		return spCell.staticPower();
	}
	
	@Override
	public Latency getLatency() {
		return spCell.getLatency();
	}
	
	/**
	 * This call also fills the dynamic power cache if it is empty.
	 */
	@Override
	public Power getMaxPower() {
		return getStaticPower().add(getMaxDynamicPowerTotal());
	}
	
	@Override
	public int getCellCount() {
		return spCell.cellCount();
	}
	
	@Override
	public CellCountBreakup getCellCountBreakup() {
		return spCell.cellCountBreakup(operatingFrequency);
	}
	
	@Override
	public ActivityBreakup getActivityBreakup() {	return null;	}
	
	@Override
	public Power getActvityDynamicPowerTotal() { return null; }
	
	@Override
	public NumBanks getNumBanks() {
		return new NumBanks(new BankCount[]{BankCount.ONE});
	}

	/**
	 * Orders by the difference in subpf, e.g. 4 against 2 gives 2. A different class throws, and a
	 * tie returns 0 after a debug log.
	 */
	@Override
	public Integer compareVariability (MacroLike o1) {
		if (this.getClass() != o1.getClass()) {
			throw new EstimatorRuntimeException("Cannot compare variablity of " + this.getClass().getName() + " and " + o1.getClass().getName());
		}
		CompoundLibraryMacro o = (CompoundLibraryMacro)o1;
		int c = subpf - o.subpf;	
		
		if (c == 0) {
			L.debug("Having a hard time determining variability between\n"+ summary() + "\n" + o.summary());
		}
		
		return c;
	}

	@Override
	public RefreshUtils.RefreshFrequency blockingRefreshFrequency(final boolean dlpr) {
		return spCell.blockingRefreshFrequency(operatingFrequency, dlpr);
	}
	
	@Override
	public Frequency getMaxFrequency() {
		return maxFrequency();
	}
	
	@Override
	public Integer getResultId() {
		return null;
	}
	@Override
	public Double getGateCountWithFlops() {
		return 0.0D;
	}

	@Getter
	private final PortCapability portCapability;
	@Getter
	private final Frequency frequency;
	@Getter
	private final PumpingFactor pf;
	@Getter
	private final Frequency operatingFrequency;
	@Getter
	private final Words words;
	@Getter
	private final Bits bits;
	@Getter
	private final int subpf;
	@Getter
	private final GeneralSuperPackedCell spCell;
	/**
	 * Taken from the runner's library at construction; the runner itself is not kept.
	 */
	private final UnitArea unitArea;
	private final AtomicReference<MacroDynamicPower> dpRef = new AtomicReference<MacroDynamicPower>();
	
	public CompoundLibraryMacro(final AlgoRunner ar, final PortCapability portCapability, final Frequency frequency, final PumpingFactor pf,
		final Frequency operatingFrequency,
		final Words words, final Bits bits, final int subpf, final GeneralSuperPackedCell spCell) {
		super();
		this.portCapability = portCapability;
		this.frequency = frequency;
		this.pf = pf;
		this.operatingFrequency = operatingFrequency;
		this.words = words;
		this.bits = bits;
		this.subpf = subpf;
		this.spCell = spCell;
		this.unitArea = ar.getLibh().unitArea; 
	}

	public enum PumpingFactor {
		QTR	("QTR"),
		HALF("HALF"),
		ONE	("ONE"),
		DBL	("DBL"),
		QUAD("QUAD");
		
		/**
		 * QTR rounds f/4 up through ceil(4) and HALF uses ceil(2), while DBL and QUAD multiply by
		 * 2 and 4. A null pf throws NullPointerException at the switch.
		 */
		public static Frequency getPumpedFrequency(Frequency f, PumpingFactor pf) {
			switch (pf) {
				case QTR:
					return f.ceil(4);
				case HALF:
					return f.ceil(2);
				case ONE:
					return f;
				case DBL:
					return f.mult(2);
				case QUAD:
					return f.mult(4);
			}
			// Reached only if a constant is added without a matching case.
			throw new IllegalArgumentException("PumpingFactor " + pf + " not valid");
		}
		
		@Getter
		private final String s;
		private PumpingFactor (String str) {
			s = str;
		}
	};
}
