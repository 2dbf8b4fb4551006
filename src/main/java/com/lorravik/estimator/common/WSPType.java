/*
 * Maps two nullable user flags to a WSP mode: a true nowsp wins over potwsp, and null counts as
 * false.
 */
package com.lorravik.estimator.common;

public enum WSPType {
  NOWSP, POTWSP, FREEFORM;

  public static WSPType fromUserInp(Boolean nowsp, Boolean potwsp) {
    if(nowsp == null || !nowsp) {
      if(potwsp == null || !potwsp) {
        return FREEFORM ;
      }
      return POTWSP;
    }
    return NOWSP;
  }
}
