/*
 * Represents a non-negative frequency as a value and unit plus a precomputed hertz count.
 * Arithmetic, comparison, equality and hashing all use that hertz count, so 1MHz equals 1000KHz.
 * Instances are immutable: each operation builds a new Frequency in Hz, and the constructors throw
 * when the result is negative. The text form is an integer followed by MHz, shared by the string
 * constructor and summary. UnNormalized is a mutable holder of value and unit used to convert to
 * and from this class.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ToString
public final class Frequency implements Comparable<Frequency>, Summarizable, Serializable {
    private static final long serialVersionUID = 6025246531264543274L;
    public static final Frequency ONE_MHZ = new Frequency(1L, "MHz");
    public static final Frequency LARGEST = new Frequency(Long.MAX_VALUE, "Hz");
    public static final Frequency ZERO = new Frequency(0L, "MHz");

    private final long value;
    private final FrequencyUnit unit;
    /**
     * Value times unit multiplier, in Hz; every comparison and arithmetic method works on this
     * field alone.
     */
    @Getter
    private final long normalizedValue;

    /**
     * Accepts only digits followed by exactly MHz, so text like 5GHz, 1.5MHz or -3MHz is rejected.
     */
    private static final Pattern fP = Pattern.compile("^(\\d+)(MHz)$");

    @Override
    public String summary() {
        // Truncates to whole MHz, so 1500000 Hz summarizes as 1MHz, and fromSummary then yields
        // 1000000 Hz.
        return valueInMHz() + "MHz";
    }

    @NoArgsConstructor
    @EqualsAndHashCode
    public static class UnNormalized {
        public long value;
        public FrequencyUnit unit;

        public UnNormalized(Frequency maxFrequency) {
            value = maxFrequency.value;
            unit = maxFrequency.unit;
        }

        @ConstructorProperties({"value", "unit"})
        public UnNormalized(long value, FrequencyUnit unit) {
            this.value = value;
            this.unit = unit;
        }
    }

    public Frequency(UnNormalized un) {
        this(un.value, un.unit);
    }

    public Frequency(long value, FrequencyUnit unit) {
        this.value = value;
        this.unit = unit;
        // Checking the sign after the multiplication catches both a negative value and a product
        // that has gone negative through overflow.
        this.normalizedValue = this.value*this.unit.multiplier;
        if (this.value < 0 || this.normalizedValue < 0) throw new IllegalStateException("Negative value for Frequency is not permitted.");
    }

    public Frequency(long value, String unit) {
        this(value, FrequencyUnit.valueOf(unit));
    }

    /**
     * Despite the parameter name, a bare long is read as a count in Hz.
     */
    public Frequency(long normalizedValue) {
        this(normalizedValue, FrequencyUnit.Hz);
    }

    /**
     * Integer and Long become Hz, and a String must be in the MHz text form; anything else,
     * including null, throws.
     */
    public static Frequency of(Object o) {
        if (o instanceof Integer) return new Frequency((Integer)o);
        else if (o instanceof Long) return new Frequency((Long)o);
        else if (o instanceof String) return new Frequency((String)o);
        else throw new RuntimeException("Can't make Frequency of " + o);
    }

    /**
     * The unit applies only to numeric input; a String is parsed from its own text and the unit
     * argument is ignored.
     */
    public static Frequency of(Object o, String unit) {
        if (o instanceof Integer) return new Frequency((Integer)o, unit);
        else if (o instanceof Long) return new Frequency((Long)o, unit);
        else if (o instanceof String) return new Frequency((String)o);
        else throw new RuntimeException("Can't make Frequency of " + o);
    }

    public static Frequency fromJsonValue(long value) {
        return new Frequency(value);
    }

    /**
     * Each accepted type is read as Hz; a String here must be a plain decimal long, unlike the MHz
     * form taken by the String constructor.
     */
    public static Frequency fromJsonValue(Object value) {
        if (value instanceof Integer) return fromJsonValue(((Integer)value).intValue());
        if (value instanceof Long) return fromJsonValue(((Long)value).longValue());
        if (value instanceof String) return fromJsonValue(Long.parseLong((String) value));

        throw new RuntimeException("Cannot convert " + value + " to Frequency");
    }

    public static Frequency fromSummary(String summary) {
        return new Frequency(summary);
    }

    public Frequency(String text) {
        final Matcher m = fP.matcher(text);
        if (m.matches()) {
            this.value = Long.parseLong(m.group(1));
            this.unit = FrequencyUnit.valueOf((m.group(2).length() == 0) ? "Hz" : m.group(2));
            this.normalizedValue = this.value*this.unit.multiplier;
            // The pattern admits no sign, but a digit run beyond long range makes Long.parseLong
            // throw NumberFormatException before this check.
            if (this.value < 0 || this.normalizedValue < 0) throw new IllegalStateException("Negative value for Frequency is not permitted.");
        } else throw new RuntimeException("Unable to instantiate frequency object with " + text);
    }

    public long valueInMHz() {
        // Integer division truncates, e.g. 2500000 Hz gives 2.
        return this.normalizedValue / FrequencyUnit.MHz.multiplier;
    }

    public Frequency add(Frequency f) {
        return new Frequency(this.normalizedValue+f.normalizedValue, FrequencyUnit.Hz);
    }

    public Frequency sub(Frequency f) {
        // A result below zero throws IllegalStateException, so subtracting a larger frequency
        // fails rather than clamping at zero.
        return new Frequency(this.normalizedValue-f.normalizedValue, FrequencyUnit.Hz);
    }

    public Frequency mult(int k) {
        // Widening k first keeps the multiplication in long arithmetic.
        return new Frequency(this.normalizedValue* (long)k, FrequencyUnit.Hz);
    }

    public Frequency mult(BankCount k) {
        return new Frequency(this.normalizedValue* (long)(k.intValue()), FrequencyUnit.Hz);
    }

    public Frequency ceil(int k) {
        return new Frequency(Utils.ceil(normalizedValue, k), FrequencyUnit.Hz);
    }

    public Frequency ceil(BankCount k) {
        return new Frequency(Utils.ceil(normalizedValue, k.intValue()), FrequencyUnit.Hz);
    }

    public Frequency floor(int k) {
        return new Frequency(Utils.floor(normalizedValue, k), FrequencyUnit.Hz);
    }

    public Frequency floor(BankCount k) {
        return new Frequency(Utils.floor(normalizedValue, k.intValue()), FrequencyUnit.Hz);
    }

    public Frequency rem(int k) {
        return new Frequency(Utils.rem(normalizedValue, k), FrequencyUnit.Hz);
    }

    public Frequency rem(BankCount k) {
        return new Frequency(Utils.rem(normalizedValue, k.intValue()), FrequencyUnit.Hz);
    }

    public static double getScaleFactor(Frequency num, Frequency den) {
        // Ratio of the two hertz counts in double; a zero denominator yields infinity or NaN
        // rather than throwing.
        return ((double)num.normalizedValue)/den.normalizedValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high and low halves of the hertz count, matching equals, which compares only
        // that count.
        result = prime * result + (int) (normalizedValue ^ (normalizedValue >>> 32));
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
        Frequency other = (Frequency) obj;
        if (normalizedValue != other.normalizedValue)
            return false;
        return true;
    }

    @Override
    public int compareTo(Frequency other) {
        // Equality means equal hertz counts, so one of the first three branches always applies; a
        // null argument throws NullPointerException at the comparison.
        if (this.equals(other)) {
            return 0;
        } else if (this.normalizedValue < other.normalizedValue) {
            return -1;
        } else if (this.normalizedValue > other.normalizedValue) {
            return 1;
        } else {
            throw new RuntimeException("Frequency compareTo broken this:" + this + " other:" + other);
        }
    }

    public Frequency derate(Double d) {
        // The product is computed in double and cast, which drops fractions of a hertz; e.g. 1000
        // Hz derated by 0.9995 gives 999 Hz.
        return new Frequency((long)(this.normalizedValue * d), FrequencyUnit.Hz);
    }

    public enum FrequencyUnit {
        Hz(1),
        KHz(1000),
        MHz(1000*1000),
        /**
         * 1000*1000*1000 is 10^9, which still fits in int before being widened to long.
         */
        GHz(1000*1000*1000);

        public final long multiplier;
        FrequencyUnit(long multiplier) {
            this.multiplier = multiplier;
        }
    }
}
