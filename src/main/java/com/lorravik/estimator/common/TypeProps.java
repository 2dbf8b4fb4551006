/*
 * Derives a PortCapability from an algorithm name. A name containing an underscore counts as an
 * algorithm type and uses only its text before the first underscore, so "X_Y" yields "X".
 */
package com.lorravik.estimator.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TypeProps {
  private final String algoName;
  private final Roles roles;

  public boolean isAlgoType() {
    return algoName.contains("_");
  }

  public PortCapability getPortCapability() {
    String pc = isAlgoType() ? algoName.substring(0, algoName.indexOf('_')) : algoName;
    return PortCapability.portCap(pc);
  }
}
