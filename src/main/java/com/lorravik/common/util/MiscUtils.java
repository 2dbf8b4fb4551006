/*
 * Small helpers for letter labels, dash stripping, list reversal and closing readers.
 */
package com.lorravik.common.util;

import java.io.Reader;
import java.util.LinkedList;
import java.util.List;

public class MiscUtils {

  private static String s = "abcdefghijklmnopqrstuvwxyz".toUpperCase();
  private static char[] c = s.toCharArray();

  /**
   * Indexes 0 to 25 give "A" to "Z"; 26 and above give "P" plus the number, so 26 gives "P26".
   */
  public static String getCharFor(int index) {
    if (index >= c.length) {
      return "P" + index;
    }
    return new String(new char[] { c[index] });
  }

  public static String RemoveSpecialChars(String s) {
    String special = "[-]";
    StringBuilder ret = new StringBuilder();
    // The pattern matches only '-', so "a-b-c" becomes "abc", while "---" leaves nothing and
    // throws.
    for (String token : s.split(special)) {
      ret.append(token);
    }

    String retString = ret.toString();

    if (retString == null || retString.isEmpty()) {
      throw new RuntimeException("Nothing left after removing special chars.");
    }

    return retString;
  }

  /**
   * Builds a new list by pushing each element to the front; the input list is left unchanged.
   */
  public static <T> List<T> ReverseList(List<T> list) {
    LinkedList<T> ret = new LinkedList<T>();
    for (T t : list) {
      ret.addFirst(t);
    }
    return ret;
  }

  public static void CloseReader(Reader r) {
    try {
      if (r != null) {
        r.close();
      }
    } catch (Exception e1) {
      throw new RuntimeException(e1);
    }
  }
}
