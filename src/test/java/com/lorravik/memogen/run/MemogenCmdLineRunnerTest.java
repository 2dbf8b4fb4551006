/*
 * Each test builds memogen arguments on a fixed 1R1W base with two widths, runs memogen
 * in-process, and then checks the files it left in the temporary folder.
 */
package com.lorravik.memogen.run;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorravik.common.util.FileUtils;

/**
 * memogen from its command-line start, with the sample library: the estimate of each cut, then the design files of
 * the chosen result. The start sets the MEMOGEN licence scope, which is process-wide, so memofun's tests need a JVM
 * of their own.
 */
public class MemogenCmdLineRunnerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The base has no -name, so each test adds it or leaves it out; extra arguments are appended
   * after the base.
   */
  private String[] args(String... more) {
    String[] base = { "-v", "sample", "-t", "t40", "-a", "1R1W", "-f", "500", "-w", "1024,4096", "-b", "32",
        "-dir", tmp.getRoot().getPath() };
    String[] ret = new String[base.length + more.length];
    System.arraycopy(base, 0, ret, 0, base.length);
    System.arraycopy(more, 0, ret, base.length, more.length);
    return ret;
  }

  @Test
  public void estimatesThenEmitsEachCut() {
    // The widths 1024 and 4096 give two cuts, and the estimate text goes to mg.txt.
    MemogenCmdLineRunner.runMemogen(args("-name", "mg"), false);
    String estimate = FileUtils.ReadFromFile(new File(tmp.getRoot(), "mg.txt"));
    for (String cut : new String[] { "1R1W_1024x32_500MHz_a1", "1R1W_4096x32_500MHz_a1" }) {
      assertTrue(estimate, estimate.contains("Cut:--- " + cut));
      // Generated files carry the run name as a prefix; the estimate text lists the bare cut name.
      cut = "mg_" + cut;
      assertTrue(cut, new File(tmp.getRoot(), "rtl/" + cut + ".v").isFile());
      assertTrue(new File(tmp.getRoot(), "run_sample/testbench/" + cut + "/real_mem/testbench.v").isFile());
      assertTrue(new File(tmp.getRoot(), "doc/" + cut + "_datasheet.txt").isFile());
    }
    assertTrue(new File(tmp.getRoot(), "run_sample/README.txt").isFile());
  }

  @Test
  public void noRtlStopsAfterTheEstimate() {
    // With -nortl, the estimate JSON is still written but no rtl folder is made.
    MemogenCmdLineRunner.runMemogen(args("-name", "est", "-nortl"), false);
    assertTrue(new File(tmp.getRoot(), "est.jsn").isFile());
    assertFalse(new File(tmp.getRoot(), "rtl").exists());
  }

  @Test
  public void aMissingNameIsRefused() {
    try {
      // Without -name, the thrown RuntimeException carries the parse failure as its cause, and the
      // message is read from that cause.
      MemogenCmdLineRunner.runMemogen(args(), false);
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Missing required options"));
    }
    // The failure comes before any generation, so no rtl folder exists.
    assertFalse(new File(tmp.getRoot(), "rtl").exists());
  }
}
