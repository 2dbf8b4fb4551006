package com.lorravik.estimator.common;

import java.io.Serializable;

import lombok.Value;

/**
 * Cycles from a read request to its data, as a library gives it for a cell.
 */
@Value
public class ReadDelayCycles implements Serializable {
  private static final long serialVersionUID = -1650255785218906781L;

  private final int value;

  /**
   * Same as getValue, under the intValue name that Words and Bits use.
   */
  public int intValue() {
    return value;
  }
}
