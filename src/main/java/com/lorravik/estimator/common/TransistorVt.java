/*
 * Holds a transistor threshold-voltage kind as a VtType enum. It can be built from the enum, from
 * its exact name, or from an UnNormalized holder that mirrors the enum value for round trips.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Transistor threshold-voltage class.
 */
@Data
public final class TransistorVt implements Comparable<TransistorVt>, Serializable, Summarizable {

  private static final long serialVersionUID = -64139885758637519L;

  private final VtType value;

  public TransistorVt(UnNormalized un) {
    this(un.vt);
  }

  public TransistorVt(VtType value) {
    this.value = value;
  }

  public TransistorVt(String value) {
    this(getVtType(value));
  }

  public static VtType getVtType(String vt) {
    // The name must match a constant exactly, including case; an unknown name throws
    // IllegalArgumentException and null throws NullPointerException.
    return VtType.valueOf(vt);
  }

  @Override
  public int compareTo(TransistorVt o) {
    // Enum ordering follows declaration order, so SVT sorts lowest and HVT highest.
    return value.compareTo(o.value);
  }

  @Override
  public String summary() {
    return String.valueOf(value);
  }

  @AllArgsConstructor
  @NoArgsConstructor
  @EqualsAndHashCode
  public static class UnNormalized {

    public VtType vt;

    public UnNormalized(TransistorVt periphVt) {
      this.vt = periphVt.value;
    }
  }

  public static enum VtType {
    SVT, RVT, MVT, UVT, LVT, HVT
  }
}
