package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Value;

/**
 * A closed range [min, max]; a null bound leaves that side open.
 */
@Value
public class Limit<T extends Comparable<? super T>> implements Summarizable, Serializable {
  private static final long serialVersionUID = 2390450236458217321L;

  private final T min;
  private final T max;

  /**
   * Raw form read from JSON, bounds as given.
   */
  @EqualsAndHashCode
  public static class UnNormalized<T> {
    public T min;
    public T max;
  }

  public boolean accepts(T v) {
    // Both ends are inclusive: with min 1 and max 10, 1 and 10 pass while 0 and 11 fail.
    return (min == null || v.compareTo(min) >= 0) && (max == null || v.compareTo(max) <= 0);
  }

  @Override
  public String summary() {
    // An open side prints as empty, e.g. " - 10" when there is no minimum.
    return (min == null ? "" : Utils.summary(min)) + " - " + (max == null ? "" : Utils.summary(max));
  }
}
