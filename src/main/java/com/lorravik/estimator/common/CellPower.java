/*
 * Holds a cell's static power, dynamic power and pvtf, and gives power per operation at a
 * frequency. The dynamic part is scaled by the factor that pvtf returns for that frequency. The
 * nested UnNormalized form converts to and from this class field by field, and a null part stays
 * null. The derate methods build a new CellPower and reuse the pvtf reference as it is.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.filter.IFilterable;
import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class CellPower implements IFilterable, Serializable, Summarizable {
	private static final long serialVersionUID = -2373964367446053613L;
	/**
	 * Built once when the class loads and shared by every instance; extractProperty passes it to
	 * Utils.extractProperty to resolve propName.
	 */
	private final static Map<String, Method> gettersMap = Utils.extractAllGetters(CellPower.class);

	public CellPower (UnNormalized un) {
		staticPower = un.staticPower == null ? null : new Power(un.staticPower);
		dynamicPower = un.dynamicPower == null ? null : new DynamicPower(un.dynamicPower);
		pvtf = un.pvtf == null ? null : new Pvtf(un.pvtf);
	}
	
	/**
	 * Total equals static plus dynamic power for the operation. All three parts must be non-null,
	 * or this throws NullPointerException.
	 */
	public Power getPowerForOp (final PortCapability operation, final Frequency f) {
		return staticPower.add(dynamicPower.getPower(operation, pvtf.getFrequencyScaleFactor(f)));
	}
	
	public Power getDynamicPowerForOp (final PortCapability operation, final Frequency f) {
		return dynamicPower.getPower(operation, pvtf.getFrequencyScaleFactor(f));
	}

	public boolean hasPowerForOp (final PortCapability operation) {
		return dynamicPower.hasPowerForOp(operation);
	}
	
	/**
	 * The same value goes to both static and dynamic power, unlike the two single-part variants
	 * below.
	 */
	public CellPower derate (Double value) {
		return new CellPower(staticPower.derate(value), dynamicPower.derate(value), pvtf);
	}
	
	public CellPower derateOnlyStatic (Double value) {
		return new CellPower(staticPower.derate(value), dynamicPower, pvtf);
	}
	
	public CellPower derateOnlyDynamic(Double value) {
		return new CellPower(staticPower, dynamicPower.derate(value), pvtf);
	}
	
	/**
	 * Property lookup goes through the shared getter map rather than through direct field access.
	 */
	@SuppressWarnings("unused")
	@Override
	public Comparable<?> extractProperty(String propName) {
		return Utils.extractProperty(this, gettersMap, propName);
	}
	

	@Override
	public String summary() {
		return "Static Power=" + staticPower.summary1() + "  Dynamic Power=[" + dynamicPower.summary() + "]";
	}

	@Getter
	private final Power staticPower;
	
	@Getter
	private final DynamicPower dynamicPower;
	
	@Getter
	private final Pvtf pvtf;
		
	@AllArgsConstructor
	@EqualsAndHashCode
	public static class UnNormalized {
		public Power.UnNormalized staticPower;
		public DynamicPower.UnNormalized dynamicPower;
		public Pvtf.UnNormalized pvtf;
		
		public UnNormalized(CellPower power) {
			staticPower = power.staticPower == null ? null : new Power.UnNormalized(power.staticPower);
			dynamicPower = power.dynamicPower == null ? null : new DynamicPower.UnNormalized(power.dynamicPower);
			pvtf = power.pvtf == null ? null : new Pvtf.UnNormalized(power.pvtf);			
		}
		
		public UnNormalized () {}
	}
}
