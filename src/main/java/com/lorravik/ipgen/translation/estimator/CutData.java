/*
 * Pairs one cut description with the macro results translated for it.
 */
package com.lorravik.ipgen.translation.estimator;

class CutData {
  public CutInfo cut;
  public CutResult[] macros;
}
