/*
 * Checks that ModeFileReader.writeMode writes a one-line mode file under com/lorravik in a class
 * directory. Each test builds the vendor-tech list by parsing options through Common. It covers
 * how the internal flag chooses the mode, the failure for a vendor tech that has no mode, and the
 * rejection of an option given without a value.
 */
package com.lorravik.common.build;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorravik.common.util.FileUtils;

/**
 * The packaging step that writes the mode file into the class dir.
 */
public class ModeFileReaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The com/lorravik subdirectory is created first so that the mdf file has a parent directory to
   * be written into.
   */
  private File classDir() throws Exception {
    File dir = tmp.newFolder("classes");
    new File(dir, "com/lorravik").mkdirs();
    return dir;
  }

  @Test
  public void writesTheModeOfTheVendorTech() throws Exception {
    File dir = classDir();
    // The same vendor-tech list is written twice. The second call overwrites the file, so the
    // second assertion sees only the non-internal mode.
    Map<String, List<String>> vts = new Common(new String[] { "-v", "memoir", "-t", "generic28" }).getVTList();
    ModeFileReader.writeMode(vts, true, dir.getPath(), true);
    assertEquals("mode=INTERNAL", FileUtils.ReadFromFile(new File(dir, "com/lorravik/mdf")));
    ModeFileReader.writeMode(vts, false, dir.getPath(), true);
    assertEquals("mode=MEMOIR28", FileUtils.ReadFromFile(new File(dir, "com/lorravik/mdf")));
  }

  @Test(expected = IllegalStateException.class)
  public void aVendorTechWithoutModeFails() throws Exception {
    // The sample/t40 pair is given through -vtlist. writeMode must throw IllegalStateException for
    // it because no mode is defined for it.
    Map<String, List<String>> vts = new Common(new String[] { "-vtlist", "sample,t40" }).getVTList();
    ModeFileReader.writeMode(vts, false, classDir().getPath(), true);
  }

  @Test(expected = RuntimeException.class)
  public void optionsComeInPairs() {
    // -classdir is the last argument and has no value after it, so Common rejects the options
    // while parsing.
    new Common(new String[] { "-classdir" });
  }
}
