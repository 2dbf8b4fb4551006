/*
 * Drives whole estimates on the sample library through the command-line entry points and the
 * argument processor, then checks cuts, ranked results and written files. Each test builds an
 * argument line, runs it in this JVM and reads back the session's cuts and their result lists.
 * Some tests first write a CSV or a cell list to a temporary folder. Failing runs surface as
 * EstimatorRuntimeException, and the message checked is the one held by its cause.
 */
package com.lorravik.estimator.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorravik.common.build.Mode;
import com.lorravik.estimator.common.Cut;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Estimates on the sample library (vendor sample, tech t40) through the estimator's starts.
 */
public class EstimatorCmdLineRunnerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Trimming first keeps a leading space from yielding an empty first argument, and runs of
   * whitespace count as one separator.
   */
  private static String[] args(String line) {
    return line.trim().split("\\s+");
  }

  /**
   * The result list of one cut, in the order the session ranked it.
   */
  private static List<MacroLike> results(EstimatorSession s, Cut c) {
    return s.getCutResult(c).rv();
  }

  @Test
  public void estimateRanksByAreaAndWritesEveryOutput() throws Exception {
    File dir = tmp.newFolder("out");
    EstimatorSession s = EstimatorCmdLineRunner.runEstimator(
        args("-v sample -t t40 -a 1R1W -w 4K,16K -b 32 -f 400 -c a=1 -nr 3 -name x -dir " + dir), false);

    // One algorithm times two word sizes gives two cuts.
    assertEquals(2, s.getCuts().size());
    for (Cut c : s.getCuts()) {
      List<MacroLike> res = results(s, c);
      // -nr 3 caps each cut's list, and at least one result must come back.
      assertTrue(c.summary(), res.size() > 0 && res.size() <= 3);
      for (int i = 1; i < res.size(); i++) {
        // With cost a=1 the list is ascending in area, smallest first.
        assertTrue(res.get(i - 1).getArea().compareTo(res.get(i).getArea()) <= 0);
      }
    }
    for (String ext : new String[] {"txt", "jsn", "xlsx"}) {
      assertTrue(ext, new File(dir, "x." + ext).length() > 0);
    }
    // more than an empty gzip stream: the session itself was serialized
    assertTrue(new File(dir, "x.kryo.gz").length() > 100);
  }

  @Test
  public void runWithUseCellsAndLibrariesStillWritesTheKryoResult() throws Exception {
    File dir = tmp.newFolder("out"), uc = tmp.newFile("cells.txt");
    // The cell list names one library cell per line.
    write(uc, "t40tp_512x32\n");
    EstimatorSession s = EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL,
        args("-v sample -t t40 -a 1R1W -w 1K -b 32 -f 300 -uc " + uc + " -ul t40tp -name u -dir " + dir), false);
    // The cut keeps the -uc file itself, which is why Kryo must be able to write a File.
    assertEquals(uc, s.getCuts().get(0).uc);
    // Kryo writes the cut's File and its filter's Pattern only with java.io and java.util.regex opened;
    // else the file holds just the gzip header
    assertTrue(new File(dir, "u.kryo.gz").length() > 100);
  }

  @Test
  public void powerCostFunctionRanksByMaxPower() {
    EstimatorSession s = EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL,
        args("-v sample -t t40 -a 1R1W -w 16K -b 32 -f 400 -c p=1 -nr 3 -nofile"), false);
    List<MacroLike> res = results(s, s.getCuts().get(0));
    // -nr 3 with enough designs for 16K x 32 gives exactly three results.
    assertEquals(3, res.size());
    for (int i = 1; i < res.size(); i++) {
      assertTrue(res.get(i - 1).getMaxPower().compareTo(res.get(i).getMaxPower()) <= 0);
    }
  }

  @Test
  public void oneWriteOfTheRlTwoReadTwoWriteMacrosCostsHalfOfTwoWrites() {
    // Two algorithms at one size give two cuts, and -nr 1 keeps only the best of each.
    EstimatorSession s = EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL,
        args("-v sample -t t40 -a 2R2W_1p_RL,2R2W_2p_RL -w 4K -b 32 -f 200 -nr 1 -nofile"), false);
    assertEquals(2, s.getCuts().size());
    for (Cut c : s.getCuts()) {
      MacroLike m = results(s, c).get(0);
      // 2W charges two single writes, so one write costs half of it
      assertEquals(c.summary(), 2.0, m.getDynamicPowerBreakupTotal(PortCapability.portCap("2W")).totalPower()
          .divAndCancelUnit(m.getDynamicPowerBreakupTotal(PortCapability.portCap("1W")).totalPower()), 1e-9);
    }
  }

  @Test
  public void targetLatencyKeepsResultsWithinIt() {
    EstimatorSession s = EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL,
        args("-v sample -t t40 -a 1R1W -w 16K -b 32 -f 400 -nr 2 -nofile"), false);
    // the smallest 16K x 32 design takes 4 cycles; with -tl 2 only 2-cycle designs come back
    assertEquals(4, results(s, s.getCuts().get(0)).get(0).getLatency().intValue());

    s = EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL,
        args("-v sample -t t40 -a 1R1W -w 16K -b 32 -f 400 -tl 2 -nr 2 -nofile"), false);
    // With -tl 2 every kept design has a latency of exactly 2, not just at most 2.
    for (MacroLike m : results(s, s.getCuts().get(0))) {
      assertEquals(2, m.getLatency().intValue());
    }
  }

  @Test
  public void eccWidensTheCellsByTheEccBits() {
    EstimatorSession s = EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL,
        args("-v sample -t t40 -a 1R1W_B10 -w 4K -b 32 -f 400 -ecc ecc -nr 2 -nofile"), false);
    List<MacroLike> res = results(s, s.getCuts().get(0));
    assertEquals(2, res.size());
    for (MacroLike m : res) {
      // The macro's own width stays at the 32 data bits; only the cells inside it widen.
      assertEquals(32, m.getBits().intValue());
      // 32 data bits and 7 check bits (single-error-correcting, double-error-detecting) in each word of the cells
      MacroLike cells = (MacroLike) ((MemoirMacro) m).types().get("type1").first();
      assertEquals(39, cells.getBits().intValue());
    }
  }

  @Test
  public void fileModeRunsEachRowAndRefusesRowsOutsideTheLimits() throws Exception {
    File csv = tmp.newFile("cuts.csv");
    // The header names the columns, and each later row is one cut with its own cost function and
    // result count.
    write(csv, "cid,a,w,b,f,c,nr\nc1,1RW,8K,64,500,a=1,2\nc2,2R2W,1K,16,300,a=1,1\n");
    EstimatorSession s = EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL,
        args("-v sample -t t40 -in " + csv + " -name y -dir " + tmp.getRoot()), false);
    // Cuts keep the file's row order.
    assertEquals("c1", s.getCuts().get(0).cid);
    assertEquals("c2", s.getCuts().get(1).cid);
    // a two-read two-write memory is built from several banks of library cells
    assertTrue(results(s, s.getCuts().get(1)).get(0).getCellCountBreakup().summary().contains("t40tp_"));
    assertTrue(new File(tmp.getRoot(), "y.xlsx").length() > 0);

    // The file is rewritten, and its second data row asks for 512K = 524288 words, above the
    // library's limit.
    write(csv, "cid,a,w,b,f\nok,1RW,1K,32,400\nbig,1RW,512K,32,400\n");
    try {
      EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL, args("-v sample -t t40 -in " + csv + " -name z -nofile"), false);
      fail("row outside the words limit accepted");
    } catch (EstimatorRuntimeException e) {
      // The message counts the header as the file's first line, so the bad row is its third.
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("line 3: Words 524288 outside the library's limits"));
    }
  }

  @Test
  public void cutsExpandFromStridesAndListsAndDropWordsOutsideTheLimits() {
    EstimatorCmdLineArgsProcessor p = new EstimatorCmdLineArgsProcessor(Mode.INTERNAL,
        args("-v sample -t t40 -a 1R1W,2R2W -w 1K:4K:1K,16K -b 32 -f 400 -validate"));
    assertTrue(p.isWorkDone());
    // 1K:4K:1K expands to 1K, 2K, 3K and 4K, and 16K makes five sizes; times two algorithms, that
    // gives ten cuts.
    assertEquals(10, p.getCuts().size());
    // Index 4 is 16K, so the cuts run through every size of the first algorithm before the second.
    assertEquals(new Words(16384), p.getCuts().get(4).w);

    p = new EstimatorCmdLineArgsProcessor(Mode.INTERNAL, args("-v sample -t t40 -a 1RW -w 4K,512K -b 32 -f 400 -validate"));
    // 512K is dropped as outside the limits, leaving only 4K.
    assertEquals(1, p.getCuts().size());
  }

  @Test
  public void missingRequiredOptionIsRefused() {
    try {
      EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL, args("-v sample -t t40 -a 1R1W -w 4K -f 400"), false);
      fail("run without -b accepted");
    } catch (EstimatorRuntimeException e) {
      assertTrue(e.getCause().getMessage().startsWith("Missing required options: [-b]"));
    }
  }

  @Test
  public void externalModeFixesVendorAndTechAndItsCostFunctions() {
    // MEMOIR28 mode supplies vendor and tech itself, so the line carries no -v or -t.
    EstimatorSession s = EstimatorCmdLineRunner.runEstimator(Mode.MEMOIR28,
        args("-a 1RW -w 2K -b 32 -f 400 -c sp=1 -nr 2 -nofile"), false);
    assertEquals("memoir", s.getLibctx().getV());
    assertEquals("generic28", s.getLibctx().getT());
    assertEquals(2, results(s, s.getCuts().get(0)).size());

    try {
      // ca=1 is refused in this mode, while sp=1 above was accepted.
      EstimatorCmdLineRunner.runEstimator(Mode.MEMOIR28, args("-a 1RW -w 2K -b 32 -f 400 -c ca=1"), false);
      fail("cell-area cost function accepted in an external mode");
    } catch (EstimatorRuntimeException e) {
      assertEquals("Invalid costfunction: ca=1", e.getCause().getMessage());
    }
  }

  /**
   * Overwrites the file with the text in the platform's default charset.
   */
  private static void write(File f, String text) throws Exception {
    try (FileWriter w = new FileWriter(f)) {
      w.write(text);
    }
  }
}
