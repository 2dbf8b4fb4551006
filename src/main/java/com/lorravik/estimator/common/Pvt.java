/*
 * Holds a voltage, temperature and process corner as a mutable bean that can be filtered by
 * property name and summarized; the UnNormalized holder carries the raw voltage and temperature
 * forms and converts into it, keeping nulls as nulls.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.filter.IFilterable;
import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({
	"voltage", "temperature", "processCorner"
}) }))
public class Pvt implements IFilterable, Serializable, Summarizable {
	
	private Voltage voltage;
	private Temperature temperature;
	private String processCorner;
	
	/**
	 * An internal class for holding the pvt values in Json format [eg. 0.8 etc]
	 */
	@EqualsAndHashCode
	@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({
		"voltage", "temperature", "processCorner"
	}) }))
	public static class UnNormalized {
		public Voltage.UnNormalized voltage;
		public Temperature.UnNormalized temperature;
		public String processCorner;

		public UnNormalized() {
		}
	}

	
	// The getters come from Pvt, so property lookup resolves names against Pvt's
	// getters.
	private static final Map<String, Method> gettersMap = Utils.extractAllGetters(Pvt.class);
	// A null voltage or temperature stays null instead of being converted, so a partial holder
	// yields a partial Pvt.
	public Pvt(final UnNormalized un) {
		this.voltage = (un.voltage == null) ? null : new Voltage(un.voltage);
		this.temperature = (un.temperature == null) ? null : new Temperature(un.temperature);
		this.processCorner = un.processCorner;
	}
	
	@Override
	public Comparable<?> extractProperty(final String propName) {
    	// Looks up the getter named by propName in the shared map and calls it on this object.
    	return Utils.extractProperty(this, gettersMap, propName);
	}
	
	@Override
	public String summary() {
		// Underscore-joined summaries of the three parts, in voltage, temperature, corner order.
		return Utils.join("_", Utils.summaries(this.voltage,this.temperature,this.processCorner));
	}
}
