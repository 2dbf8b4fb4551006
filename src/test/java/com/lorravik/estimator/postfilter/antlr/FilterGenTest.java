/*
 * Runs the filter generator as a separate program on one filter file and checks the validator
 * class it writes. The filter's header line names vendor, tech and effort, which together also
 * form the class name. Its body is a constraint for one algorithm, translated into Operators
 * calls.
 */
package com.lorravik.estimator.postfilter.antlr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.ProcessUtil;

public class FilterGenTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The header is vendor, tech and effort; frequency and bankcount are the macro properties the
   * body tests.
   */
  private static final String FILTER = "sample t40 high\n"
      + "4Ror1W_A94 {\n"
      + "  FrequencyType f = frequency;\n"
      + "  if (f >= 500) make_sure(bankcount <= 8 && f < 2000);\n"
      + "}\n";

  /** Runs FilterGen where it looks: cfg/filter in, src/main/java/com/lorravik/estimator/postfilter out. */
  private int runFilterGen(String filter) {
    FileUtils.WriteFile(new File(tmp.getRoot(), "cfg/filter/x.filter"), filter);
    // The output package directory is created ahead of the run.
    new File(tmp.getRoot(), "src/main/java/com/lorravik/estimator/postfilter").mkdirs();
    return ProcessUtil.executeProcessBlocking(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        FilterGen.class.getName()), tmp.getRoot().getPath(), true);
  }

  @Test
  public void writesValidatorNamedAfterVendorTechAndEffort() {
    assertEquals(0, runFilterGen(FILTER));
    String java = FileUtils.ReadFromFile(new File(tmp.getRoot(), "src/main/java/com/lorravik/estimator/postfilter/SampleT40High.java"));
    assertTrue(java.contains("public class SampleT40High implements MacroValidator"));
    assertTrue(java.contains("if(macro.getActualAlgo().equals(\"4Ror1W_A94\")){"));
    assertTrue(java.contains("if (Operators.ge(f,500)){"));
    assertTrue(java.contains("(Operators.le(macro.getNumBanks().totalBanks(),8) && Operators.lt(f,2000))"));
  }

  @Test
  public void keepsAConditionalInsideALogicalOperatorGrouped() {
    // A ?: after && must stay in parentheses: Java's conditional binds looser than &&, so without
    // them the whole && expression would become the condition.
    assertEquals(0, runFilterGen(FILTER.replace("f < 2000", "(f >= 1000 ? bankcount > 2 : bankcount > 1)")));
    String java = FileUtils.ReadFromFile(new File(tmp.getRoot(), "src/main/java/com/lorravik/estimator/postfilter/SampleT40High.java"));
    assertTrue(java, java.contains("&& (Operators.ge(f,1000)?"));
  }

  @Test
  public void rejectsUnknownVendorTech() {
    // An unknown vendor makes the generator exit nonzero and write no class.
    assertNotEquals(0, runFilterGen(FILTER.replace("sample", "nosuchvendor")));
    assertFalse(new File(tmp.getRoot(), "src/main/java/com/lorravik/estimator/postfilter/NosuchvendorT40High.java").exists());
  }
}
