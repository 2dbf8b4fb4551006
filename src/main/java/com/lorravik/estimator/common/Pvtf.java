/*
 * Holds voltage, temperature, frequency and process corner as a mutable bean for filtering and
 * summaries, and converts both ways with the UnNormalized holder, mapping null parts to null. It
 * also derives a frequency scale factor against its own frequency.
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
	"voltage", "temperature", "frequency", "processCorner"
}) }))
public class Pvtf implements IFilterable, Serializable, Summarizable {
	
	private static final long serialVersionUID = 5575287159655981060L;
	private Voltage voltage;
	private Temperature temperature;
	private Frequency frequency; 
	private String processCorner;
	
	public Pvtf(final UnNormalized un) {
		// Each part is converted only when present, so a part missing from the holder stays null.
		this.voltage = (un.voltage == null) ? null : new Voltage(un.voltage); 
		this.temperature = (un.temperature == null) ? null : new Temperature(un.temperature); 
		this.frequency = (un.frequency == null) ? null : new Frequency(un.frequency);
		this.processCorner = un.processCorner;
	}
	
	public double getFrequencyScaleFactor(final Frequency f) {
		// Passes the given frequency first and this object's frequency second to
		// Frequency.getScaleFactor; a null stored frequency is passed on unchanged.
		return Frequency.getScaleFactor(f, this.frequency);
	}
	
	/**
	 * An internal class for holding all the values in UnNormalized format [eg. 0.8 etc]
	 */
	@EqualsAndHashCode
	@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({
		"voltage", "temperature", "frequency", "processCorner"
	}) }))
	public static class UnNormalized {
		public Voltage.UnNormalized voltage;
		public Temperature.UnNormalized temperature;
		public Frequency.UnNormalized frequency;
		public String processCorner;
		
		public UnNormalized(final Pvtf pvtf) {
			// Mirrors the Pvtf(UnNormalized) constructor, so a round trip keeps which parts are
			// null.
			this.voltage = (pvtf.voltage == null) ? null : new Voltage.UnNormalized(pvtf.voltage); 
			this.temperature = (pvtf.temperature == null) ? null : new Temperature.UnNormalized(pvtf.temperature); 
			this.frequency = (pvtf.frequency == null) ? null : new Frequency.UnNormalized(pvtf.frequency);
			this.processCorner = pvtf.processCorner;
		}

		public UnNormalized() {
		}
	}
	
	// Built once when the class loads and shared by all instances, so getters are not looked up
	// again on each property request.
	private static final Map<String, Method> gettersMap = Utils.extractAllGetters(Pvtf.class);
	@Override
	public Comparable<?> extractProperty(final String propName) {
		return Utils.extractProperty(this, gettersMap, propName);
	}
	
	@Override
	public String summary() {
		// Requires voltage, temperature and frequency to be non-null, since it calls summary on
		// each directly; a null processCorner is appended as the text null.
		return new StringBuilder()
			.append("Power PVTF(").append("Voltage=").append(voltage.summary()).append(", ")
			.append("Temperature=").append(temperature.summary()).append(", ")
			.append("Frequency=").append(frequency.summary()).append(", ")
			.append("ProcessCorner=").append(processCorner).append(")")
			.toString()
		;
	}
}
