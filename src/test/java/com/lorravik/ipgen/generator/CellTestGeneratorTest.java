package com.lorravik.ipgen.generator;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorravik.common.license.ToolLicenseContext;

/**
 * The test memories for every cell of the sample library, one directory per library.
 */
public class CellTestGeneratorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void emitsTheTestMemoriesOfEachLibrary() {
    // As the class's own TestArm40 does: the emit session reads the licence scope.
    ToolLicenseContext.setLicenseScope(ToolLicenseContext.ToolLicScope.MEMOGEN);
    // The arguments are vendor, technology and output directory, and the output holds one
    // subdirectory per library.
    CellTestGenerator.main(new String[] { "sample", "t40", tmp.getRoot().getPath() });
    for (String lib : new String[] { "t40sp", "t40tp" }) {
      File rtl = new File(tmp.getRoot(), lib + "/rtl");
      assertTrue(lib, rtl.isDirectory() && rtl.list().length > 0);
      assertTrue(new File(tmp.getRoot(), lib + "/run_sample/README.txt").isFile());
    }
  }

  /**
   * Without the output directory, main throws instead of defaulting.
   */
  @Test(expected = RuntimeException.class)
  public void wantsVendorTechAndDir() {
    CellTestGenerator.main(new String[] { "sample", "t40" });
  }
}
