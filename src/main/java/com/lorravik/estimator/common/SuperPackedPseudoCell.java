package com.lorravik.estimator.common;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A super packed cell built from a pseudo (multi-bank) cell: mspf copies of the cell cover the
 * banks asked for, each copy packed wspf deep and bspf wide.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SuperPackedPseudoCell extends SuperPackedCell {

  private final int mspf;

  public SuperPackedPseudoCell(Cell cell, int mspf, int wspf, int bspf, Integer flopmem, Integer flopcmd) {
    super(cell, wspf, bspf, flopmem, flopcmd);
    this.mspf = mspf;
  }

  @Override
  public String summary() {
    // Prefixes the copy count to the parent's summary, e.g. 2x followed by it.
    return getMspf() + "x" + super.summary();
  }

  @Override
  public int cellCount() {
    // Each of the mspf copies holds the parent's cell count, e.g. mspf 2 with 3 cells per copy
    // gives 6.
    return mspf * super.cellCount();
  }
}
