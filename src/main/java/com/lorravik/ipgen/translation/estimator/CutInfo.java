/*
 * Describes one cut: cid becomes the cut id in EstimatorJsonTranslator's names, and EstimatorUtils
 * prints a, w x b, f (via Frequency) and c as the datasheet label.
 */
package com.lorravik.ipgen.translation.estimator;

import java.beans.ConstructorProperties;

public class CutInfo {
  public String cid;
  public int w;
  public int b;
  public long f;
  public String lat;
  public String a;
  public String c;

  @ConstructorProperties({"cid", "w", "b", "f", "lat", "a", "c"})
  public CutInfo(String cid, int w, int b, long f, String lat, String a, String c) {
    this.cid = cid;
    this.w = w;
    this.b = b;
    this.f = f;
    this.lat = lat;
    this.a = a;
    this.c = c;
  }

  public CutInfo() {
  }
}
