/*
 * Models a block of identical cells laid out wspf by bspf and scales one Cell's figures by cell
 * counts. Area and static power multiply the per-cell values by wspf*bspf. Dynamic power
 * multiplies the per-operation cell power by the number of cells one logical access touches.
 * Latency adds flopmem+flopcmd to the cell latency, while frequency limits and refresh come
 * straight from the cell.
 */
package com.lorravik.estimator.common;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class SuperPackedCell implements GeneralSuperPackedCell {

  private static final Logger L = LoggerFactory.getLogger(SuperPackedCell.class);

  private final Cell cell;
  private final int wspf;
  private final int bspf;
  private final Integer flopmem;
  private final Integer flopcmd;

  @Override
  public void cleanupBeforeReporting() {
    cell.cleanupBeforeReporting();
  }

  @Override
  public String summary() {
    // Produces e.g. "4x2:" followed by the cell's own summary.
    return getWspf() + "x" + getBspf() + ":" + getCell().summary();
  }

  @Override
  public int cellCount() {
    return wspf * bspf;
  }

  @Override
  public CellCountBreakup cellCountBreakup(Frequency opf) {
    return new CellCountBreakup(cell, opf, cellCount());
  }

  @Override
  public Area area() {
    return cellArea();
  }

  @Override
  public Area cellArea() {
    return cell.getArea().mult(cellCount());
  }

  @Override
  public Power maxPower() {
    // Static power covers every cell, but only one cell's maximum dynamic power is added.
    return staticPower().add(cell.getMaxDynamicPower());
  }

  @Override
  public Power dynamicPower(PortCapability pc, Frequency opf, Bits logical) {
    return cell.getDynamicPowerForOp(pc, opf).mult(numCellsAccessed(logical));
  }

  @Override
  public DynamicPowerBreakup dynamicPowerBreakup(PortCapability pc, Frequency opf, Bits logical) {
    return new DynamicPowerBreakup(cellCountBreakup(opf), cell, opf, pc, numCellsAccessed(logical));
  }

  // Number of cells touched when accessing the given logical width.
  private int numCellsAccessed(Bits logical) {
    int l = logical.intValue();
    int c = cell.getBits().intValue();
    // With a single cell per bspf row, an access always counts as one cell, whatever its width.
    if (bspf == 1) {
      return 1;
    }
    // Wide access, e.g. l=72 and c=32: q=2, r=8. bspf=3 gives 96/72=1, so 3 cells; bspf=8 gives
    // 256/72=3, so 4 cells.
    if (l > c) {
      int r = l % c;
      int q = l / c;
      if (r == 0) {
        return q;
      }
      if ((c * bspf / l) == 1) {
        return q + 1;
      }
      return q + 2;
    } else {
      // Narrow access: c=32 with l=8 divides evenly, giving 1 cell; l=12 leaves a remainder and
      // may straddle two cells, giving 2. A zero logical width throws ArithmeticException here.
      int r = c % l;
      if (r == 0) {
        return 1;
      }
      return 2;
    }
  }

  @Override
  public Power staticPower() {
    return cell.getStaticPower().mult(cellCount());
  }

  @Override
  public Latency getLatency() {
    // flopmem and flopcmd are unboxed here, so a null in either throws NullPointerException.
    return cell.getLatency().add(Latency.of(flopmem + flopcmd));
  }

  @Override
  public Frequency maxFrequency() {
    return cell.getMaxFrequency();
  }
  
  @Override
  public Frequency minFrequency() {
    return cell.getMinFrequency();
  }

  @Override
  public RefreshUtils.RefreshFrequency blockingRefreshFrequency(Frequency opf, boolean dlpr) {
    return RefreshUtils.getBlockingRefreshFreq(cell, opf, dlpr);
  }

}
