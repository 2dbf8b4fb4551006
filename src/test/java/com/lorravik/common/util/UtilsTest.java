package com.lorravik.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.lorravik.common.util.Utils.CartesianProductor;

/**
 * Covers the integer helpers that size address fields, bank depths and check bits.
 */
public class UtilsTest {

  @Test
  public void integerLogAndCeiling() {
    // Address widths: 5 banks need 3 bits, 1000 words need 10, a power of two needs no extra bit.
    assertEquals(3, Utils.lg(5));
    assertEquals(10, Utils.lg(1000));
    assertEquals(3, Utils.lg(8));
    // A single bank needs no select bit, but a field made with lg_nz is never empty.
    assertEquals(0, Utils.lg(1));
    assertEquals(1, Utils.lg_nz(1));
    // Words per bank round up: 1000 words over 3 banks give 334.
    assertEquals(334, Utils.ceil(1000, 3));
    // Rounding down drops the remainder: 3 x 333 = 999 words, one short of 1000.
    assertEquals(333, Utils.floor(1000, 3));
    // 34 rounds up to 64, while a power of two is its own next power.
    assertEquals(64, Utils.nextPowerOf2(34));
    assertEquals(8, Utils.nextPowerOf2(8));
  }

  @Test
  public void eccBits() {
    // SECDED: 64 data bits take 8 check bits (a 72-bit word), 32 take 7, 8 take 5.
    assertEquals(8, Utils.EccBits(64).intValue());
    assertEquals(7, Utils.EccBits(32).intValue());
    assertEquals(5, Utils.EccBits(8).intValue());
    // The Hamming bound 2^r >= data + r + 1 steps up past 57 data bits (6 + 57 + 1 = 2^6).
    assertEquals(7, Utils.EccBits(57).intValue());
    assertEquals(8, Utils.EccBits(58).intValue());
    // Without the double-error parity bit.
    assertEquals(7, Utils.DecEccBits(64));
  }

  @Test
  public void cartesianProduct() {
    // The last list varies fastest, so combinations come out in order of the first list, then the
    // second.
    CartesianProductor<String> cp = new CartesianProductor<String>(
        Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("1", "2", "3")));
    StringBuilder sb = new StringBuilder();
    while (cp.hasNext()) {
      List<String> combo = cp.next();
      sb.append(combo.get(0)).append(combo.get(1)).append(' ');
    }
    assertEquals("a1 a2 a3 b1 b2 b3 ", sb.toString());
    // Nothing to pick from one list means no combination at all.
    assertFalse(new CartesianProductor<String>(
        Arrays.asList(Arrays.asList("a"), Collections.<String>emptyList())).hasNext());
  }
}
