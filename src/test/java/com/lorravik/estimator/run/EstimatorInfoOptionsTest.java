/*
 * Runs the estimator's information options in a child JVM and parses the JSON files they leave
 * behind.
 */
package com.lorravik.estimator.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.ProcessUtil;

/**
 * The estimator's -feat and -libinfo options. They write features.json and libinfo.json into the current directory,
 * so each runs from the start in a JVM of its own, started in a temporary directory.
 */
public class EstimatorInfoOptionsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Starts the estimator's main with the given arguments in the temporary directory, requires exit
   * code 0, then parses the named JSON file written there.
   */
  private JsonNode run(String json, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), EstimatorCmdLineRunner.class.getName()));
    cmd.addAll(Arrays.asList(args));
    assertEquals(0, ProcessUtil.executeProcessBlocking(cmd, tmp.getRoot().getPath(), false));
    return new ObjectMapper().readTree(FileUtils.ReadFromFile(new File(tmp.getRoot(), json)));
  }

  @Test
  public void featuresListTheFilterPropertiesWithTheirTypes() throws Exception {
    JsonNode f = run("features.json", "-feat");
    // Each cell property maps to a pair: first is its value type, second its display label.
    assertEquals("INTEGER", f.get("cellProperties").get("words").get("first").getTextValue());
    assertEquals("Words per Cell", f.get("cellProperties").get("words").get("second").getTextValue());
    assertEquals("STRING", f.get("libProperties").get("vendorName").get("first").getTextValue());
    // More than one algorithm is listed for 1R1W.
    assertTrue(f.get("algorithms").get("1R1W").size() > 1);
  }

  @Test
  public void libInfoCountsTheStoredCellsOfEachLibrary() throws Exception {
    JsonNode i = run("libinfo.json", "-v", "sample", "-t", "t40", "-libinfo");
    // The library-wide total must equal the sum of num_cells over the per-library rows, which the
    // loop below recomputes.
    assertEquals(64, i.get("totalCells").getIntValue());
    // The sample tech t40 holds three libraries.
    assertEquals(3, i.get("libDescs").size());
    int cells = 0;
    for (JsonNode row : i.get("rows")) {
      cells += row.get("num_cells").getIntValue();
    }
    assertEquals(64, cells);
  }
}
