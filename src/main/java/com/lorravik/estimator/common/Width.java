/*
 * Represents a non-negative width as a value plus a unit of mm or um, and caches that value
 * converted to um so widths given in different units can be compared. Every constructor funnels
 * into the same rule: a string like "2.5 mm" is split by a regex, a bare number defaults to um,
 * and the normalized value is value times the unit's multiplier. Equality, hashing and ordering
 * look only at the normalized value, so 1 mm and 1000 um are equal while toString still shows the
 * unit each was built with. UnNormalized is a mutable, public-field carrier of the same two pieces
 * that converts to and from Width.
 */
package com.lorravik.estimator.common;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

public final class Width implements Comparable<Width>, Serializable {
  @EqualsAndHashCode
  @NoArgsConstructor
  @AllArgsConstructor
  public static class UnNormalized {
    public double value;
    public WidthUnit unit;
    /**
     * Copies value and unit but not the normalized value; going back through Width(UnNormalized)
     * re-runs the negativity check and recomputes it.
     */
    public UnNormalized(Width w) {
      this.value = w.value;
      this.unit = w.unit;
    }
  }

  private static final long serialVersionUID = -2353993660733443251L;
  private final static WidthUnit defaultUnit = WidthUnit.um;
  private final double value;
  private final WidthUnit unit;
  private final double normalizedValue;

  public Width(UnNormalized un) {
    this(un.value, un.unit);
  }

  public Width(double value) {
    this(value, defaultUnit);
  }

  public Width(double value, WidthUnit widthUnit) {
    if (value < 0.0)
      throw new IllegalStateException("Width can't be negative");
    this.value = value;
    this.unit = widthUnit;
    // Example: 2.5 mm gives 2.5 * 1000 = 2500.0 um normalized.
    this.normalizedValue = value * widthUnit.multiplier;
  }

  public Width(double value, String widthUnit) {
    this(value, WidthUnit.valueOf(widthUnit));
  }

  /**
   * The number part admits only digits and dots, so no sign can match and negatives never reach
   * this constructor; a run like 1.2.3 matches but Double.parseDouble then throws
   * NumberFormatException.
   */
  private static final Pattern P = Pattern.compile("([0-9\\.]+)\\s*(.*)");
  public Width(String input) {
    final Matcher m = P.matcher(input);
    if (m.matches()) {
      this.value = Double.parseDouble(m.group(1));
      // Whatever follows the number and spaces must be exactly mm or um; "40" gives 40 um, while
      // "3 cm" makes valueOf throw IllegalArgumentException.
      this.unit = m.group(2).isEmpty() ? defaultUnit : WidthUnit.valueOf(m.group(2));
      this.normalizedValue = value * unit.multiplier;
    } else throw new RuntimeException("Can't construct Width object from " + input);
  }

  public static enum WidthUnit {
    /**
     * Multipliers convert to um, the unit normalizedValue is kept in.
     */
    mm(1000), um(1);

    public final long multiplier;

    WidthUnit(long multiplier) {
      this.multiplier = multiplier;
    }
  }

  @Override public int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    temp = Double.doubleToLongBits(normalizedValue);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Width other = (Width) obj;
    if (Double.doubleToLongBits(normalizedValue) != Double
        .doubleToLongBits(other.normalizedValue))
      return false;
    return true;
  }

  @Override public int compareTo(Width o) {
    // Equal normalized values give 0 through equals; the final branch is reached only when neither
    // < nor > holds yet the bit patterns differ, as with NaN against a number.
    if (this.equals(o)) return 0;
    else if (normalizedValue < o.normalizedValue) return -1;
    else if (normalizedValue > o.normalizedValue) return 1;
    else throw new RuntimeException("Width Comparison is not proper:" + normalizedValue + " and " +
                                    o.normalizedValue);
  }


  @Override public String toString() {
    return "Width(value=" + value + ", unit=" + unit + ", normalizedValue=" + getNormalizedValue() +
           ")";
  }

  public double getNormalizedValue() {
    return normalizedValue;
  }
}
