/*
 * Immutable, non-negative time span kept both as value plus unit and as a picosecond count,
 * normalizedValue, which alone drives equality, hashing, ordering and the value accessors. A
 * Period can be built from a number and a unit, from text such as "5ns", or from the mutable
 * UnNormalized holder. UnNormalized keeps value and unit for bean-style construction and converts
 * back through Period(UnNormalized).
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import lombok.EqualsAndHashCode;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Period implements Comparable<Period>, Summarizable, Serializable {
	@EqualsAndHashCode
	public static class UnNormalized {
		public UnNormalized(Period period) {
			value = period.value;
			unit = period.unit;
		}
		public UnNormalized() { }
		@ConstructorProperties({"value", "unit"})
		public UnNormalized(long value, PeriodUnit unit) {
			this.value = value;
			this.unit = unit;
		}
		public long value;
		public PeriodUnit unit;
	}

	private static final long serialVersionUID = 6025246531264543213L;
	public static final Period ZERO = new Period(0,PeriodUnit.ps);
	public enum PeriodUnit {
		/**
		 * Multipliers convert each unit to picoseconds, e.g. 3 us is 3,000,000 ps.
		 */
		ps (1L),ns (1000L),us (1000000L),ms (1000000000L);
		public final long multiplier;
		PeriodUnit(final long multiplier) {this.multiplier = multiplier;}
	}
	private final long value;
	private final PeriodUnit unit;
	private final long normalizedValue;

	/**
	 * Digits first, then any suffix; the suffix must name a PeriodUnit exactly, or be empty for
	 * ps.
	 */
	private static final Pattern pattern = Pattern.compile("(\\d+)(.*)");

	public Period(UnNormalized unNormalized) {
		this(unNormalized.value, unNormalized.unit);
	}

	public Period(long value, PeriodUnit unit) {
		this.value = value;
		this.unit = unit;
		// A product that wraps past Long.MAX_VALUE into a negative number is rejected by the check
		// below.
		this.normalizedValue = value*this.unit.multiplier;
		if(this.value < 0 || this.normalizedValue < 0)
			throw new IllegalStateException("Negative value for Period is not permitted.");
	}
	public Period(String text) {
		final Matcher matcher = pattern.matcher(text);
		if (matcher.matches()) {
			this.value = Long.parseLong(matcher.group(1));
			// An unknown suffix such as "sec" makes valueOf throw IllegalArgumentException; "7"
			// alone means 7 ps.
			this.unit = PeriodUnit.valueOf(matcher.group(2).length() == 0 ? "ps" : matcher.group(2));
			this.normalizedValue = value*this.unit.multiplier;
			if(this.value < 0 || this.normalizedValue < 0)
				throw new IllegalStateException("Negative value for Period is not permitted.");
		} else {
			throw new RuntimeException("Unable to instantiate Period object with "
					+ text);
		}
	}
	@Override
	public String summary() {
		return "" + valueInPs() +"ps";
	}

	public long valueInNs() {
		// Integer division truncates: 1500 ps gives 1 ns.
		return this.normalizedValue / PeriodUnit.ns.multiplier;
	}
	public long valueInPs() {
		return this.normalizedValue;
	}
	public double valueInS() {
		// ms.multiplier times 1000 is the number of picoseconds in a second, 10^12, so 2 ms yields
		// 0.002.
		return (double) this.normalizedValue / (PeriodUnit.ms.multiplier * 1000L);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit picosecond count into the hash, so equal durations in different units
		// hash alike.
		result = prime * result + (int) (normalizedValue ^ (normalizedValue >>> 32));
		return result;
	}

	// Two periods are equal when they describe the same duration, whatever their units.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Period other = (Period) obj;
		if (normalizedValue != other.normalizedValue)
			return false;
		return true;
	}

	@Override
	public int compareTo(Period other) {
		// Periods with equal picosecond counts compare as 0; the strict checks then order by that
		// count.
		if(this.equals(other)) return 0;
		if(this.normalizedValue < other.normalizedValue) return -1;
		if(this.normalizedValue > other.normalizedValue) return 1;
		throw new RuntimeException("Period compareTo broken this:"+this+" other:"+other);
	}

	@Override
	public String toString() {
		return "Period(value=" + value + ", unit=" + unit + ", normalizedValue=" + getNormalizedValue() + ")";
	}

	public long getNormalizedValue() {
		return normalizedValue;
	}

}
