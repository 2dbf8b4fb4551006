/*
 * Holds optional gate and flop area entries. Conversion to and from UnNormalized goes field by
 * field, and a null entry stays null in both directions.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
public class UnitArea implements Summarizable, Serializable {

  private static final long serialVersionUID = -2472818756252433456L;
  private Gate gate;
  private Flop flop;

  public UnitArea(UnNormalized un) {
    this.gate = un.gate == null ? null : new Gate(un.gate);
    this.flop = un.flop == null ? null : new Flop(un.flop);
  }

  @Override
  public String summary() {
    // With both entries null the summary is the empty string; with only a gate it starts with a
    // space, as " Gate= ...".
    return (flop != null ? "Flop= " + flop.summary() : "") + (gate != null ? " Gate= " + gate.summary() : "");
  }

  @AllArgsConstructor
  @NoArgsConstructor
  @EqualsAndHashCode
  public static class UnNormalized {

    public Gate.UnNormalized gate;
    public Flop.UnNormalized flop;

    public UnNormalized(UnitArea unitArea) {
      this.gate = unitArea.gate == null ? null : new Gate.UnNormalized(unitArea.gate);
      this.flop = unitArea.flop == null ? null : new Flop.UnNormalized(unitArea.flop);
    }
  }
}
