package com.lorravik.estimator.emit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorravik.common.build.Mode;
import com.lorravik.estimator.run.EstimatorCmdLineRunner;
import com.lorravik.estimator.run.EstimatorSession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

/**
 * The workbook written from an estimate's JSON (as EmitExcel's main and the estimator do).
 */
public class EmitExcelTest {

  private static Workbook workbookOf(String args) {
    EstimatorSession s = EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL, args.split(" "), false);
    return EmitExcel.xlsxDumpofEstimatorSession(
        new StringReader(EmitJson.jsnDumpOfEstimatorSession(s)), Mode.INTERNAL, "test");
  }

  @Test
  public void logicalBitsCountEveryLeafOfNestedMacros() {
    // 4R1W designs are built from 4Ror2R1Wor2W macros, which are built from library cells; these
    // macros add a bit, so 31-bit words fill the library's 32-bit cells
    Workbook wb = workbookOf("-v sample -t t40 -a 4R1W -w 8K,16K -b 31 -f 300 -nr 2 -nofile");
    Sheet sheet = wb.getSheetAt(0);
    Row header = sheet.getRow(2);
    int logical = -1, physical = -1;
    for (int c = 0; c < header.getLastCellNum(); c++) {
      String h = header.getCell(c) == null ? "" : header.getCell(c).toString();
      if (h.equals("totalLogicalBits")) logical = c;
      if (h.equals("totalPhysicalBits")) physical = c;
    }
    assertTrue(logical >= 0 && physical >= 0);
    int rows = 0;
    for (int r = 3; r <= sheet.getLastRowNum(); r++) {
      Row row = sheet.getRow(r);
      if (row == null || row.getCell(logical) == null) continue;
      // no ECC or spare bits here, so the leaf macros hold exactly the cells' bits
      assertEquals(row.getCell(physical).getNumericCellValue(), row.getCell(logical).getNumericCellValue(), 0);
      rows++;
    }
    assertEquals(4, rows);
  }

  @Test
  public void eachFontIsAddedToTheWorkbookOnce() {
    // both sheets ask for the same bold and 10-point fonts, each call with its own option array
    Workbook wb = workbookOf("-v sample -t t40 -a 1R1W -w 4K -b 32 -f 400 -nr 1 -nofile");
    Set<Font> fonts = new HashSet<>();
    for (short i = 0; i < wb.getNumberOfFonts(); i++) {
      fonts.add(wb.getFontAt(i));
    }
    assertEquals("distinct fonts", fonts.size(), wb.getNumberOfFonts());
  }
}
