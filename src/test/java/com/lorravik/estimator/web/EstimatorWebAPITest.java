/*
 * Exercises the static EstimatorWebAPI calls on the sample vendor's t40 library: the
 * vendor-to-technology map, the option limits, the library list, the algorithm list and the mode
 * lookup. It also checks argument validation and turning an estimator JSON file into an Excel
 * file. The JSON comes from an in-process estimator run into a temporary folder.
 */
package com.lorravik.estimator.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorravik.common.build.Mode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The calls a web application makes, on the sample library.
 */
public class EstimatorWebAPITest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void listsLimitsAndLibrariesOfTheSampleTechnology() {
    assertEquals(java.util.Arrays.asList("t40"), EstimatorWebAPI.getAllVendorTechCombos().get("sample"));
    Map<String, Integer[]> limits = EstimatorWebAPI.getLimitsForVT("sample", "t40");
    // Each option maps to a two-value array: width 16 and 262144, frequency 10 and 1000.
    assertArrayEquals(new Integer[] {16, 262144}, limits.get("w"));
    assertArrayEquals(new Integer[] {10, 1000}, limits.get("f"));

    int libs = 0;
    // The libraries come grouped in a map, so the test sums the sizes of all its lists.
    for (List<EstimatorWebAPI.LibFileProperties> l : EstimatorWebAPI.getLibsForVendorTech("sample", "t40").values()) {
      libs += l.size();
    }
    assertEquals(3, libs); // one entry per port capability: 1RW, 1R1W, 2RW
    assertTrue(EstimatorWebAPI.getAlgoList().get("1R1W").contains("1R1W_B10"));
    assertEquals(Mode.MEMOIR28, EstimatorWebAPI.getModeForVT("memoir", "generic28"));
    assertTrue(EstimatorWebAPI.getOptionsForMode(Mode.MEMOIR28).contains("\"arg\":\"w\""));
  }

  @Test
  public void validatesArgsAndDumpsAnEstimateToExcel() throws Exception {
    // The widths 4K and 16K give two validated cuts.
    assertEquals(2, EstimatorWebAPI.validateArgs(Mode.INTERNAL,
        "-v sample -t t40 -a 1R1W -w 4K,16K -b 32 -f 400".split(" ")).getCuts().size());
    // Without -b, validation throws a RuntimeException whose message starts with "Missing required
    // options"; reaching fail means it was accepted.
    try {
      EstimatorWebAPI.validateArgs(Mode.INTERNAL, "-v sample -t t40 -a 1R1W -w 4K -f 400".split(" "));
      fail("args without -b accepted");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().startsWith("Missing required options"));
    }

    File dir = tmp.newFolder();
    // Produces e.jsn in the folder, whose text is then handed to dumpExcelIn.
    com.lorravik.estimator.run.EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL,
        ("-v sample -t t40 -a 1RW -w 1K -b 16 -f 300 -name e -dir " + dir).split(" "), false);
    String jsn = new String(Files.readAllBytes(new File(dir, "e.jsn").toPath()));
    File xlsx = new File(dir, "web.xlsx");
    assertTrue(EstimatorWebAPI.dumpExcelIn(jsn, xlsx, Mode.INTERNAL, "web-1"));
    assertTrue(xlsx.length() > 0);
    // A null JSON string makes dumpExcelIn return false instead of throwing.
    assertFalse(EstimatorWebAPI.dumpExcelIn((String) null, new File(dir, "none.xlsx"), Mode.INTERNAL, "web-1"));
  }
}
