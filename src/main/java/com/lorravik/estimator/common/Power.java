/*
 * Represents an immutable power quantity that keeps the value and unit it was built with, plus a
 * normalized value in microwatts equal to value times the unit's multiplier. Operations that
 * combine two powers, scale by a factor or convert work on the normalized value and return uW or
 * mW, while mult and div scale the stored value and keep its unit. Equality, hashing and ordering
 * look only at the normalized value, so 1 mW equals 1000 uW. The nested UnNormalized holder
 * carries value and unit for bean-style binding and converts back through a constructor.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Immutable class which holds power value and its unit
 */
@ToString
public final class Power implements Comparable<Power>, Summarizable, Serializable {

    private static final long                 serialVersionUID = 4116046135063571104L;
    /**
     * Must be declared before ZERO and MAX, because static fields initialize in text order and
     * those constants reach it through Power(double).
     */
    private static final PowerUnit            defaultUnit      = PowerUnit.uW;                   // default power unit is uW only.
    /**
     * 100 W, normalized to 100,000,000 uW.
     */
    public static final Power                 LARGEVALUE  = new Power(100, "W");

    public static final Power                 ZERO             = new Power(0);
    public static final Power                 MAX              = new Power(Double.MAX_VALUE);
    private final double                      value;
    private final PowerUnit                   unit;
    @Getter
    private final double                      normalizedValue;

    @Override
    public String summary() {
        // Converts to milliwatts first, so summary always reports mW; e.g. 1500 uW becomes 1.5
        // before rounding to 2 places.
        final Power ret = tomW();
        return Utils.roundup(ret.value,2) + "" + ret.unit;
    }

    public String summary1() {
        // Same as summary but reports the normalized microwatt value.
        final Power ret = this.touW();
        return Utils.roundup(ret.value,2) + "" + ret.unit;
    }

    /**
     * Accepts only unsigned digits and dots, optional whitespace, then the rest as the unit name,
     * so "2.5 mW" splits into "2.5" and "mW"; a leading minus sign does not match.
     */
    private static final Pattern P             = Pattern.compile("([0-9\\.]+)\\s*(.*)");

    public static enum PowerUnit {
        W(1000000),
        mW(1000),
        uW(1);
        public final long multiplier;
        PowerUnit(final long multiplier) {
            this.multiplier = multiplier;
        }
    }

    @EqualsAndHashCode
    @AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({
        "value",
        "unit"
    }) }))
    public static class UnNormalized {
        public double value;
        public PowerUnit unit;

        public UnNormalized(final Power power){
            this.value = power.value;
            this.unit = power.unit;
        }

        public UnNormalized() {
        }
    }

    public Power(final UnNormalized un) {
        this(un.value, un.unit);
    }

    public Power(final double value) { //Default of Microwatts
        this(value, defaultUnit);
    }

    public Power(final double value, final PowerUnit powerUnit) {
        this.value = value;
        this.unit = powerUnit;
        this.normalizedValue = value * powerUnit.multiplier;
    }

    public Power(final double value, final String powerUnit) {
        // The unit name must match an enum constant exactly, case included, or valueOf throws
        // IllegalArgumentException.
        this(value,PowerUnit.valueOf(powerUnit));
    }

    public Power(final String input) {
        final Matcher m = P.matcher(input);
        if (m.matches()) {
            this.value = Double.parseDouble(m.group(1));
            // A bare number falls back to mW here, not the uW default of Power(double): "3" gives
            // 3 mW, normalized 3000.
            this.unit = m.group(2).isEmpty() ? PowerUnit.mW : PowerUnit.valueOf(m.group(2));
            this.normalizedValue = this.value * this.unit.multiplier;
        } else {
            // Thrown only when the pattern fails; a matched but malformed number such as "1.2.3",
            // or an unknown unit, throws from parseDouble or valueOf instead.
            throw new RuntimeException("Can't construct Power object from " + input);
        }

    }
    public static Power fromJsonValue(final double value) {
        // Reads a raw JSON number as microwatts.
        return new Power(value, PowerUnit.uW);
    }

    public static Power of(final int value) {
        return new Power(value);
    }

    public static Power getScaledPower(final Power p, final double c) {
        // Scales the normalized value, so the result is in uW whatever the unit of p: 2 mW scaled
        // by 0.5 gives 1000 uW.
        return new Power(p.normalizedValue * c, PowerUnit.uW);
    }

    public double divAndCancelUnit(final Power p) {
        // Ratio of normalized values, so units cancel; a zero divisor yields infinity or NaN under
        // double arithmetic.
        return this.normalizedValue / p.normalizedValue;
    }

    public Power add(final Power p) {
        // Units may differ: 1 mW plus 500 uW gives 1500 uW.
        return new Power(this.normalizedValue + p.normalizedValue, PowerUnit.uW);
    }

    public Power sub(final Power p) {
        return new Power(this.normalizedValue - p.normalizedValue, PowerUnit.uW);
    }

    public Power mult(final int k) {
        // Scales the stored value and keeps the unit, so 2 mW times 3 is 6 mW.
        return new Power(this.value*k, this.unit);
    }

    public Power mult(final double k) {
        return new Power(this.value*k, this.unit);
    }

    public Power mult(final BankCount b) {
        return new Power(this.value*b.intValue(),this.unit);
    }

    public Power div(final int k) {
        // Double division, so a k of zero gives infinity or NaN rather than an exception.
        return new Power(this.value / k,this.unit);
    }

    public Power div(final BankCount b) {
        return new Power(this.value / b.intValue(),this.unit);
    }

    public Power tomW() {
        // Divides by 1000 to turn microwatts into milliwatts; e.g. 2 W is 2,000,000 uW and becomes
        // 2000 mW.
        return new Power(this.normalizedValue/1000.,PowerUnit.mW);
    }

    public Power touW() {
        return new Power(this.normalizedValue,PowerUnit.uW);
    }

    public double valueInMW() {
        return this.tomW().value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(this.normalizedValue);
        // Folds the 64 bits of the normalized value into an int from the same bits equals
        // compares, so equal powers hash alike.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final Power other = (Power) obj;
        // Compares bit patterns, so NaN equals NaN, while 0.0 and -0.0 are unequal.
        if (Double.doubleToLongBits(this.normalizedValue) != Double.doubleToLongBits(other.normalizedValue)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(final Power o) {
        // Checks equality first, so two NaN values compare as 0.
        if (this.equals(o)) return 0;
        if (this.normalizedValue < o.normalizedValue) return -1;
        if (this.normalizedValue > o.normalizedValue) return 1;
        // Reached when neither ordering holds, as when exactly one side is NaN or the sides are
        // 0.0 and -0.0.
        throw new  RuntimeException("Power Comparison is not proper:"+this.normalizedValue+" and "+o.normalizedValue);
    }

    public Power derate(final Double value) {
        // Multiplies the normalized value by the factor and returns uW; a null factor throws
        // NullPointerException on unboxing.
        return new Power(this.normalizedValue*value,PowerUnit.uW);
    }
}
