/*
 * Wraps a Celsius temperature held as a Double, with normalizedValue always set equal to value.
 * The nested UnNormalized class carries the raw value so a Temperature can be rebuilt from it and
 * turned back into it.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Temperature class.
 */
@Data
public final class Temperature implements Comparable<Temperature>, Serializable, Summarizable {

  private static final long serialVersionUID = -6500781583075971807L;

  /**
   * No getter is generated for value, so only normalizedValue is exposed; the Lombok equals and
   * hashCode still use both fields.
   */
  @Getter(AccessLevel.NONE)
  private final Double value;
  private final Double normalizedValue;

  public Temperature(UnNormalized un) {
    this(un.value);
  }

  /**
   * Implied units are: Celsius.
   *
   * @param value numeric value that defines temperature.
   */
  public Temperature(Double value) {
    this.value = value;
    this.normalizedValue = value;
  }

  public double inFahrenheit() {
    // E.g. 100 C gives 100*9/5+32 = 212 F.
    return value * 9.0 / 5 + 32;
  }

  @Override
  public int compareTo(Temperature o) {
    // Uses Double ordering; a null value on either side throws NullPointerException.
    return value.compareTo(o.value);
  }

  @Override
  public String summary() {
    return normalizedValue + "C";
  }

  @AllArgsConstructor
  @NoArgsConstructor
  @EqualsAndHashCode
  public static class UnNormalized {

    public Double value;

    public UnNormalized(Temperature temperature) {
      this.value = temperature.value;
    }
  }
}
