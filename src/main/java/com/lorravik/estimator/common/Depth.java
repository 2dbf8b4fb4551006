/*
 * Represents a depth as a value plus a unit (mm or um), and also keeps a normalized value equal to
 * the value times the unit's multiplier. Equality, hashing and ordering use only the normalized
 * value, so 1 mm and 1000 um are equal. Every constructor computes the normalized value the same
 * way. UnNormalized carries the raw value and unit in both directions between Depth and bean-style
 * construction.
 */
package com.lorravik.estimator.common;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

public final class Depth implements Comparable<Depth>, Serializable {
	private static final long serialVersionUID = -6004416015821692330L;

	public static enum DepthUnit {
		/**
		 * The multiplier maps each unit onto one common scale, with mm worth 1000 of um.
		 */
		mm(1000), um(1);

		public final long multiplier;

		DepthUnit(long multiplier) {
			this.multiplier = multiplier;
		}
	}

	@EqualsAndHashCode
	@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "value", "unit" })))
	public static class UnNormalized {
		public double value;
		public DepthUnit unit;

		public UnNormalized(Depth depth) {
			this.value = depth.value;
			this.unit = depth.unit;
		}

		public UnNormalized() {
			super();
		}
	}

	// default value
	private static final DepthUnit defaultUnit = DepthUnit.um;
	// base value and units
	private final double value;
	/**
	 * The value and unit are kept as given so that toString and UnNormalized can reproduce the
	 * original input.
	 */
	private final DepthUnit unit;
	// normalized value used for comparisons

	private final double normalizedValue;

	public Depth(UnNormalized un) {
		this(un.value, un.unit);
	}

	public Depth(double value) {
		this(value, defaultUnit);
	}

	public Depth(double value, DepthUnit depthUnit) {
		this.value = value;
		this.unit = depthUnit;
		// For example, 2.5 mm gives 2.5 * 1000 = 2500.0, and 2.5 um gives 2.5.
		normalizedValue = value * depthUnit.multiplier;
	}

	public Depth(double value, String depthUnit) {
		this(value, DepthUnit.valueOf(depthUnit));
	}

	/**
	 * Group 1 accepts only digits and dots, so a sign or exponent fails the match. Group 2 is the
	 * rest of the input after optional whitespace, and it must be an exact enum name. For example,
	 * "1.5 mm" gives 1500.0 and "3" gives the default unit.
	 */
	private static final Pattern P = Pattern.compile("([0-9\\.]+)\\s*(.*)");

	public Depth(String input) {
		Matcher m = P.matcher(input);
		if (m.matches()) {
			// A string that matches the pattern can still fail here, as "1.2.3" does, and an
			// unknown unit makes valueOf throw.
			this.value = Double.parseDouble(m.group(1));
			this.unit = m.group(2).isEmpty() ? defaultUnit
					: DepthUnit.valueOf(m.group(2));
			normalizedValue = value * unit.multiplier;
		} else {
			throw new RuntimeException("Can't construct Depth object from "
					+ input);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(normalizedValue);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Depth other = (Depth) obj;
		if (Double.doubleToLongBits(normalizedValue) != Double
				.doubleToLongBits(other.normalizedValue))
			return false;
		return true;
	}

	@Override
	public int compareTo(Depth o) {
		// When neither comparison holds, it throws. That happens for 0.0 against -0.0, whose bits
		// differ, or when a NaN is involved.
		if (this.equals(o))
			return 0;
		else if (this.normalizedValue < o.normalizedValue)
			return -1;
		else if (this.normalizedValue > o.normalizedValue)
			return 1;
		throw new RuntimeException("Depth Comparison is not proper:"
				+ this.normalizedValue + " and " + o.normalizedValue);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Depth(value=");
		builder.append(value);
		builder.append(", unit=");
		builder.append(unit);
		builder.append(", normalizedValue=");
		builder.append(getNormalizedValue());
		builder.append(")");
		return builder.toString();
	}

	/**
	 * @return the normalizedValue
	 */
	public double getNormalizedValue() {
		return normalizedValue;
	}

}
