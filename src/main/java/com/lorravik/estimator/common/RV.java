package com.lorravik.estimator.common;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Holds a value together with the diagnostics passed on by estimators.
 */
@ToString @EqualsAndHashCode
public final class RV<E> {
  private final E val;
  private final Diag diag;
  // constructors
  private RV(E e, Diag d) {
    this.val = e;
    this.diag = d;
  }
  /**
   * A subtype value can be wrapped as RV<E>, for example RV.of(integer, d) typed as RV<Number>,
   * since E is inferred from the target type.
   */
  public static <E> RV<E> of(E e, Diag d) {
    return new RV<E>(e,d);
  }
  @JsonProperty("rv")
  public E rv() {
    return val;
  }
  @JsonProperty("diag")
  public Diag diag() {
    return diag;
  }
}
