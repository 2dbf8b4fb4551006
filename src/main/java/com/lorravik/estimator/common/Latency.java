/*
 * Immutable latency in cycles where -1 (ANY) means unbounded; every constructor and arithmetic
 * result goes through verify, so values below -1 raise IllegalArgumentException. Arithmetic
 * returns new instances, e.g. ZERO.subtract(ONE) yields a value equal to ANY, while ANY.mult(2)
 * throws. Equality and hashing use only the integer value. Ordering is defined only between
 * bounded values.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.codehaus.jackson.annotate.JsonIgnore;

@Value
public final class Latency implements Comparable<Latency>, Summarizable, Serializable {

  private static final long serialVersionUID = -5467335794029298291L;

  public static final Latency ZERO = new Latency(0);
  public static final Latency ONE = new Latency(1);
  public static final Latency ANY = new Latency(-1);
  public static final Latency MAX = new Latency(10);

  private final int value;

  @Override
  public int hashCode() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    Latency other = (Latency) obj;
    if (value != other.value) return false;
    return true;
  }

  @NoArgsConstructor
  @AllArgsConstructor
  @EqualsAndHashCode
  public static class UnNormalized {
    public int value;
    public UnNormalized(Latency latency) { this.value = latency.value; }
  }

  public Latency(UnNormalized un) { this(un.value); }


  /**
   * A missing read delay is treated as latency 0.
   */
  public Latency(ReadDelayCycles rdc) { this(rdc == null ? 0 : rdc.intValue()); }

  public static boolean verify(int value) {
    return value >= -1;
  }

  public Latency(int value) {
    if (!verify(value)) throw new IllegalArgumentException("Cannot construct Latency of " + value);
    this.value = value;
  }

  /**
   * Non-numeric input throws NumberFormatException from parseInt.
   */
  public Latency(String input) { this(Integer.parseInt(input)); }

  public static Latency of(int n) {
    return new Latency(n);
  }

  /**
   * Only Integer and String are accepted; anything else, including null, throws.
   */
  public static Latency of(Object o) {
    if (o instanceof Integer) return new Latency((Integer) o);
    else if (o instanceof String) return new Latency((String) o);
    throw new RuntimeException("Can't make Latency of " + o);
  }

	public int intValue() { return value; }

  @Override
  public int compareTo(Latency o) {
    // Equality is tested first so ANY compared with ANY gives 0; any other comparison involving
    // ANY throws.
    if (this.equals(o)) return 0;
    if (this.isUnbounded() || o.isUnbounded()) throw new RuntimeException("Cannot compare with unbounded latency");
    if (this.value < o.value) return -1;
    if (this.value > o.value) return 1;
    throw new RuntimeException("Errrr Latency compareTo broken");
  }

  @JsonIgnore
  public boolean isUnbounded() {
    return this.equals(ANY);
  }

  public Latency mult(int k) {
    return new Latency(this.value * k);
  }

  public Latency add(Latency ll) {
    return new Latency(this.value + ll.intValue());
  }

  public Latency subtract(Latency ll) {
    return new Latency(this.value - ll.intValue());
  }

  /**
   * The product is truncated toward zero, e.g. 3 with dr=1.5 gives 4; derating ANY by 2 gives -2
   * and throws.
   */
  public Latency derate(double dr) {
    return new Latency((int) (this.value * dr));
  }

  public Latency increment() {
    return new Latency(this.value + 1);
  }

  @Override
  public String summary() {
    return "L=" + this.value;
  }
}
