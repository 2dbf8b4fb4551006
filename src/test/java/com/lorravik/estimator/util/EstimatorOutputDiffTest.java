/*
 * Checks that EstimatorOutputDiff, given two estimator workbooks, writes a workbook listing only
 * the columns that differ for each cut both inputs share. Each test first runs the estimator
 * in-process twice into the temporary folder, once plain and once with an input flop. It then
 * starts the diff tool as a child JVM on the same class path, and asserts on the exit code and on
 * the one output file whose name starts with both input names. The first test reads the difference
 * table back with POI; the second only checks that the file is there.
 */
package com.lorravik.estimator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorravik.common.build.Mode;
import com.lorravik.common.util.ProcessUtil;
import com.lorravik.estimator.run.EstimatorCmdLineRunner;

/**
 * EstimatorOutputDiff on two estimates of the same cuts, the second with an input flop stage. It writes its workbook
 * into the current directory, so it runs in a JVM of its own started in the estimates' directory.
 */
public class EstimatorOutputDiffTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds the argument string and splits it on single spaces, so a non-empty `more` must begin
   * with a space. The widths 4K and 16K give two cuts, and the estimate is written as
   * `<name>.xlsx` in the temporary folder.
   */
  private void estimate(String name, String more) {
    EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL, ("-v sample -t t40 -a 1R1W -w 4K,16K -b 32 -f 400 -nr 1 -name "
        + name + " -dir " + tmp.getRoot() + more).split(" "), false);
  }

  @Test
  public void listsTheColumnsThatDifferForEachCommonCut() throws Exception {
    estimate("a", "");
    estimate("b", " -flop flopin=1");
    // The working directory is the temporary folder, so the bare names "a.xlsx,b.xlsx" resolve
    // there, and the diff workbook is written there too.
    int rc = ProcessUtil.executeProcessBlocking(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), EstimatorOutputDiff.class.getName(), "a.xlsx,b.xlsx"),
        tmp.getRoot().getPath(), true);
    assertEquals(0, rc);
    // Only the start of the output name is fixed, so the file is found by prefix, and exactly one
    // must match.
    File[] out = tmp.getRoot().listFiles((d, n) -> n.startsWith("EstimatorOutputDiff_a.xlsx_b.xlsx_"));
    assertEquals(1, out.length);

    // Rows are zero-based: row 3 holds the title, row 4 the paired column headers, and rows 5 and
    // 6 the two common cuts.
    Sheet s = new XSSFWorkbook(new FileInputStream(out[0])).getSheetAt(0);
    assertEquals("Difference Table", s.getRow(3).getCell(0).toString());
    // the flop summaries hold "|", the tool's own separator, which is written as "/"; the flops add gates at 16K
    assertEquals(Arrays.asList("cid", "flop", "flop", "latency", "latency", "summary", "summary", "area", "area",
        "gateCount", "gateCount"), texts(s, 4));
    List<String> row = texts(s, 5);
    assertEquals("1R1W_4096x32_400MHz_a1", row.get(0));
    assertTrue(row.get(1), row.get(1).startsWith("flopin=0 / flopout=0 / "));
    assertTrue(row.get(2), row.get(2).startsWith("flopin=1 / flopout=0 / "));
    // The pair for the latency column: 2.0 without the input flop and 3.0 with it, each read as
    // cell text.
    assertEquals(Arrays.asList("2.0", "3.0"), row.subList(3, 5));
    assertEquals("1R1W_16384x32_400MHz_a1", s.getRow(6).getCell(0).toString());
  }

  @Test
  public void inputsGivenWithTheirDirectoryStillGiveADiffFile() throws Exception {
    estimate("a", "");
    estimate("b", " -flop flopin=1");
    File dir = tmp.newFolder("diff");
    // The inputs carry their folder, while the child JVM runs in a different folder, yet the
    // output name still starts with the bare file names.
    int rc = ProcessUtil.executeProcessBlocking(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), EstimatorOutputDiff.class.getName(),
        new File(tmp.getRoot(), "a.xlsx") + "," + new File(tmp.getRoot(), "b.xlsx")), dir.getPath(), true);
    assertEquals(0, rc);
    assertEquals(1, dir.listFiles((d, n) -> n.startsWith("EstimatorOutputDiff_a.xlsx_b.xlsx_")).length);
  }

  /**
   * Skips empty cells, so the returned indices count only filled cells, not sheet columns.
   */
  private static List<String> texts(Sheet s, int r) {
    List<String> ret = new ArrayList<String>();
    for (Cell c : s.getRow(r)) {
      if (!c.toString().isEmpty()) ret.add(c.toString());
    }
    return ret;
  }
}
