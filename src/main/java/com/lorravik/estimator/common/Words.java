/*
 * Wraps a non-negative int count of words and offers immutable arithmetic on it: each operation
 * builds a new Words through the int constructor, so any result below zero is rejected with
 * IllegalArgumentException. Values come from an int, from a string such as "4k" or "4K" scaled by
 * WordsUnit, from a plain decimal string, or from UnNormalized, a mutable holder of the raw int.
 * Equality, hash and toString come from Lombok over the single value field, and compareTo orders
 * by that value. Several operations also accept a BankCount, using only its intValue().
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public final class Words implements Comparable<Words>, Summarizable, Serializable {
  @EqualsAndHashCode
  @NoArgsConstructor
  @AllArgsConstructor
  public static class UnNormalized {
    public int value;
    public UnNormalized(Words w) {
      this.value = w.value;
    }
  }

  /**
   * Only k and K are reachable from the string constructor; its pattern never matches M or m.
   */
  public static enum WordsUnit {
    K(1024), k(1000), M(1024 * 1024), m(1000000);

    public final int multiplier;

    WordsUnit(int multiplier) {
      this.multiplier = multiplier;
    }
  }

  private static final long serialVersionUID = -6547724370077542081L;

  /**
   * Instances never change after construction, so these constants can be shared freely.
   */
  public static final Words ZERO = new Words(0);

  public static final Words MIN_WORDS = new Words(8);

  @Getter
  private final int value;

  @Override public String summary() {
    return "" + value;
  }

  public Words(UnNormalized un) {
    this(un.value);
  }

  /**
   * Accepts zero and every positive int; both constructors rely on it.
   */
  public static boolean verify(int value) {
    if (value >= 0) return true;
    else return false;
  }

  public Words(int value) {
    if (verify(value))
      this.value = value;
    else throw new IllegalArgumentException("Cannot construct Words of " + value);
  }

  public Words(final String input) {
    // The pattern is recompiled on each call. Example: "4k" gives 4 * 1000 = 4000 and "4K" gives 4
    // * 1024 = 4096; the suffix must follow the digits directly with nothing after it.
    final Pattern p = Pattern.compile("^(\\d+)([kK])$");
    final Matcher m = p.matcher(input);
    if (m.matches()) {
      this.value = Integer.parseInt(m.group(1)) * WordsUnit.valueOf(m.group(2)).multiplier;
    } else {
      // Falls back to a plain integer: "-5" parses but fails verify and throws
      // IllegalArgumentException, while "abc" or "4 k" throws NumberFormatException from parseInt.
      if (verify(Integer.parseInt(input)))
        this.value = Integer.parseInt(input);
      else throw new IllegalArgumentException("Cannot construct Words of " + input);
    }
  }

  public static Words of(int n) {
    return new Words(n);
  }

  public static Words of(Object o) {
    // Null and any type other than Integer or String fail both instanceof tests and end in
    // RuntimeException.
    if (o instanceof Integer)
      return new Words(((Integer) o).intValue());
    if (o instanceof String)
      return new Words((String) o);
    throw new RuntimeException("Can't make Words of " + o);
  }


  public int intValue() {
    return value;
  }

  @Override public int compareTo(Words o) {
    if (this.equals(o)) return 0;
    else if (value < o.value) return -1;
    else if (value > o.value) return 1;
    else throw new RuntimeException("Errrr Words compareTo broken");
  }

  public Words add(Words that) {
    return new Words(this.value + that.value);
  }

  public Words add(int n) {
    return new Words(this.value + n);
  }

  public Words sub(Words that) {
    // Example: Words(3).sub(5) computes -2, which the constructor rejects.
    return new Words(this.value - that.value);
  }

  public Words sub(int n) {
    return new Words(this.value - n);
  }

  public Words div(int n) {
    // Rejects a zero or negative divisor itself; integer division then truncates, so 10 / 3 gives
    // 3.
    if (n <= 0) throw new RuntimeException("Can't Divide words by a negative/zero value: " + n);
    return new Words(value / n);
  }

  public Words inc() {
    return new Words(this.value + 1);
  }

  public Words mult(int b) {
    return new Words(value * b);
  }

  public Words mult(Words w) {
    return new Words(value * w.value);
  }

  public Words mult(BankCount b) {
    return new Words(value * b.intValue());
  }

  public Words ceil(int k) {
    // Rounding is delegated to Utils.ceil with value and k; the result still has to pass the
    // non-negative check.
    return new Words(com.lorravik.common.util.Utils.ceil(value, k));
  }

  public Words ceil(BankCount b) {
    return new Words(com.lorravik.common.util.Utils.ceil(value, b.intValue()));
  }

  public Words ceil(Words w) {
    return new Words(com.lorravik.common.util.Utils.ceil(value, w.value));
  }

  public Words floor(int n) {
    // Delegates to Utils.floor with value and n, and the result goes through the same non-negative
    // check.
    return new Words(Utils.floor(value, n));
  }

  public Words floor(BankCount bankCount) {
    return new Words(Utils.floor(value, bankCount.intValue()));
  }

  public Words floor(Words words) {
    return new Words(Utils.floor(value, words.value));
  }

  public Words rem(int b) {
    // A zero divisor makes % throw ArithmeticException before any Words is built; the remainder
    // takes the sign of the non-negative value, so a negative b still yields a valid result.
    return new Words(value % b);
  }

  public Words rem(BankCount b) {
    return new Words(value % b.intValue());
  }

  public Words rem(Words w) {
    return new Words(value % w.intValue());
  }

}
