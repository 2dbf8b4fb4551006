/*
 * Stores a voltage as a whole number in a unit, with normalizedValue in microvolts. Equality,
 * hashing and ordering use only normalizedValue, so 1 V equals 1000 mV. UnNormalized keeps the
 * original value and unit so the object can be rebuilt as it was entered.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Voltage class.
 */
@Data
public final class Voltage implements Comparable<Voltage>, Serializable, Summarizable {

  private static final long serialVersionUID = 3643741910602481370L;

  private static final VoltageUnit defaultUnit = VoltageUnit.uV;

  /**
   * Raw value and unit have no getters; callers see only normalizedValue or valueInVolt.
   */
  @Getter(AccessLevel.NONE)
  private final long value;
  @Getter(AccessLevel.NONE)
  private final VoltageUnit unit;
  private final long normalizedValue;

  /**
   * Accepts only unsigned digits, optional whitespace, then any unit text; signs and decimal
   * points do not match.
   */
  private static final Pattern P = Pattern.compile("(\\d+)\\s*(.*)");

  public double valueInVolt() {
    // E.g. 1500000 uV gives 1.5.
    return ((double) normalizedValue) / VoltageUnit.V.multiplier;
  }

  public Voltage(UnNormalized un) {
    this(un.value, un.unit);
  }

  /*
   * Decimal volts. Ex: 1.5 = 1.5V = 1500mV
   */
  public static Voltage decimalVolts(Double volts) {
    // The cast truncates toward zero to whole millivolts, so 1.2345 V becomes 1234 mV.
    return new Voltage((long) (volts * 1000), VoltageUnit.mV);
  }

  /**
   * Explicit units constructor.
   *
   * @param value value
   * @param unit unit
   */
  public Voltage(long value, VoltageUnit unit) {
    this.value = value;
    this.unit = unit;
    // The long multiplication wraps silently if value*multiplier exceeds the long range.
    this.normalizedValue = this.value * this.unit.multiplier;
  }

  public Voltage(long value, String unit) {
    this(value, VoltageUnit.valueOf(unit));
  }

  public Voltage(long value) {
    this(value, defaultUnit);
  }

  public Voltage(String input) {
    Matcher m = Voltage.P.matcher(input);
    if (m.matches()) {
      this.value = Long.parseLong(m.group(1));
      // A string with no unit is read as millivolts, whereas Voltage(long) assumes microvolts:
      // "1500" gives 1500 mV. An unknown unit throws IllegalArgumentException, and too many digits
      // throw NumberFormatException.
      this.unit = m.group(2).isEmpty() ? VoltageUnit.mV : VoltageUnit.valueOf(m.group(2));

      this.normalizedValue = this.value * this.unit.multiplier;

    } else {
      throw new RuntimeException("Can't construct Voltage object from " + input);
    }
  }

  @Override
  public int compareTo(Voltage other) {
    // Because equals and the comparisons both use normalizedValue, the final branch is reached
    // only when other is of another class; a null other throws NullPointerException.
    if (equals(other)) {
      return 0;
    } else if (normalizedValue < other.normalizedValue) {
      return -1;
    } else if (normalizedValue > other.normalizedValue) {
      return 1;
    } else {
      throw new RuntimeException("Voltage compareTo broken this:" + this + " other:" + other);
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the 64-bit normalizedValue into 32 bits, consistent with equals using only that field.
    result = prime * result + (int) (normalizedValue ^ (normalizedValue >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Voltage other = (Voltage) obj;
    if (this.normalizedValue != other.normalizedValue) {
      return false;
    }
    return true;
  }

  @Override
  public String summary() {
    return this.valueInVolt() + "V";
  }

  @AllArgsConstructor
  public static enum VoltageUnit {
    /**
     * Multipliers give the number of microvolts in one unit.
     */
    V(1000000L), mV(1000L), uV(1L);

    public final long multiplier;
  }

  @AllArgsConstructor
  @NoArgsConstructor
  @EqualsAndHashCode
  public static class UnNormalized {

    public long value;
    public VoltageUnit unit;

    public UnNormalized(Voltage voltage) {
      this.value = voltage.value;
      this.unit = voltage.unit;
    }
  }

}
