/*
 * Declares summary(), a text form that an implementing object gives of itself.
 */
package com.lorravik.common.util;

public interface Summarizable {
  String summary();
}
