/*
 * Checks WrapText's output grid: newlines start a new row, a tab becomes four spaces, and each row
 * is padded with spaces to the full width.
 */
package com.lorravik.common.emit.formatter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class WrapTextTest {

  /**
   * Turns each char row of the grid into a String so that whole rows can be compared, padding
   * included.
   */
  private static String[] rows(WrapText wt) {
    char[][] out = wt.getOut();
    String[] ret = new String[out.length];
    for (int i = 0; i < out.length; i++)
      ret[i] = String.valueOf(out[i]);
    return ret;
  }

  @Test
  public void newlineStartsARowAndTabIsFourSpaces() {
    // Width 10: "Robin" is padded with five spaces, and the tab's four spaces plus the six letters
    // of "Carter" fill the next row exactly.
    assertArrayEquals(new String[] { "Robin     ", "    Carter" }, rows(new WrapText("Robin\n\tCarter", 10)));
    // A newline right after a full row adds no empty row.
    assertArrayEquals(new String[] { "0123", "ab  " }, rows(new WrapText("0123\nab", 4)));
  }
}
