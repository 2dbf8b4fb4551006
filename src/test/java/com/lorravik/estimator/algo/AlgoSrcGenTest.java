/*
 * Runs the algorithm source generator as its own program on a two-algorithm file and checks the
 * Java sources and algos.list it writes. A minimal estimator tree is laid out in a temporary
 * folder, and the string template is copied in from the classpath. A child JVM with the test's
 * classpath then runs the generator there. The assertions match fragments of generated text, so
 * they follow the template's exact formatting.
 */
package com.lorravik.estimator.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.ProcessUtil;

public class AlgoSrcGenTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Two algorithms for the 1R1W port capability, each block ending in a dashed separator, with the
   * text before the first separator skipped. D1 is tagged BASE and D2 is tagged RL, and the tag
   * decides which group listing each one lands in.
   */
  private static final String ALGOS = "// functions: not parsed\n-----\n"
      + "algo 1R1W_D1 : 1R1W\ntags BASE\nparams\n  Bits bP = b + ECC_BITS(b);\n  Words wn = ceil(w, n);\n"
      + "banks 1 to 2\ngatecount 2000.0 * (D(bP) - D(b))\n"
      + "types\n  type1 : 1 of 1R1W(f, wn, bP) roles BASE;\n"
      + "power\n  1R = type1.1R;\n  1W = type1.1W;\nlatency type1\n-----\n"
      + "algo 1R1W_D2 : 1R1W\ntags RL\nbanks 1 to 1\ngatecount 2.4 * D(b)\n"
      + "types\n  type1 : 2 of 1RW(f, w, b);\n  type2 : 1 of 1R1W(f, words(lg(w)), bits(1));\n"
      + "power\n  1W = 2 * type1.1W + type2.1W;\nlatency type1 type2\n-----\n";

  /** Runs AlgoSrcGen on two algorithms in an estimator tree of its own (binary.bin.dir/../estimator). */
  @Test
  public void generatesClassesAndListingForEachAlgorithm() {
    File tree = new File(tmp.getRoot(), "estimator");
    new File(tmp.getRoot(), "bin").mkdirs();
    File algoDir = new File(tree, "src/main/java/com/lorravik/estimator/algo");
    algoDir.mkdirs();
    // algos.list is read back from this directory, not from under src/main, at the end of the
    // test.
    new File(tree, "src/com/lorravik/estimator/algo").mkdirs();
    // The generator loads its AlgoTree template from the tree, so the copy on the test classpath
    // is placed there.
    FileUtils.WriteFile(new File(tree, "src/main/resources/com/lorravik/estimator/antlr/AlgoTree.stg"),
        FileUtils.ReadFromFile(getClass().getResourceAsStream("/com/lorravik/estimator/antlr/AlgoTree.stg")));
    FileUtils.WriteFile(new File(tree, "src/main/algos/two.txt"), ALGOS);

    int rc = ProcessUtil.executeProcessBlocking(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Dbinary.bin.dir=" + new File(tmp.getRoot(), "bin"), AlgoSrcGen.class.getName()),
        tmp.getRoot().getPath(), true);
    assertEquals(0, rc);

    String d1 = FileUtils.ReadFromFile(new File(algoDir, "A_MM_1R1W_D1.java"));
    assertTrue(d1.contains("final Words wn = ArithUtils.ceil(w, n);"));
    assertTrue(d1.contains("A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wn, bP, MM_1R1W_D1.type1_roles))"));
    String m2 = FileUtils.ReadFromFile(new File(algoDir, "MM_1R1W_D2.java"));
    assertTrue(m2.contains("portCap(\"1W\"), AlgoUtils.add(AlgoUtils.mult(2, AlgoUtils.dpb(type1, \"1W\", _c), _c), AlgoUtils.dpb(type2, \"1W\", _c), _c)"));
    assertTrue(m2.contains("public static final Roles type2_roles = new Roles(\"UNDEFINED\");"));
    // D1 is tagged BASE, D2 is not: each lands in its own group, both in the port capability's.
    assertTrue(FileUtils.ReadFromFile(new File(algoDir, "A_MM_1R1W_BASE.java")).contains("arrList(\"1R1W_D1\")"));
    assertTrue(FileUtils.ReadFromFile(new File(algoDir, "A_MM_1R1W_MEMOIR.java")).contains("arrList(\"1R1W_D2\")"));
    assertTrue(new File(algoDir, "MM_1R1W_ABSTRACT.java").isFile());
    // The listing line names the port capability, then each algorithm, then the BASE and MEMOIR
    // groups, with the port capability itself last.
    assertEquals("1R1W       : 1R1W_D1,1R1W_D2,1R1W_BASE,1R1W_MEMOIR,1R1W\n",
        FileUtils.ReadFromFile(new File(tree, "src/com/lorravik/estimator/algo/algos.list")));
  }
}
