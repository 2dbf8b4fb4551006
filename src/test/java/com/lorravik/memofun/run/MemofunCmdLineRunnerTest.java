package com.lorravik.memofun.run;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * memofun from its command-line start: the same estimate and generation as memogen, under the MEMOFUN licence
 * scope, which lets only the functional model out. The scope is process-wide: this class needs a JVM of its own.
 */
public class MemofunCmdLineRunnerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void emitsOnlyTheFunctionalModel() {
    File dir = tmp.getRoot();
    // Two algorithms at one width give two cuts. Real is asked for, but under this scope only the
    // functional model is written.
    MemofunCmdLineRunner.runMemofun(new String[] { "-v", "sample", "-t", "t40", "-a", "1R1W,2RW",
        "-f", "400", "-w", "1024", "-b", "32", "-name", "fun", "-dir", dir.getPath(), "-emit", "Real,Func" }, false);
    for (String cut : new String[] { "fun_1R1W_1024x32_400MHz_a1", "fun_2RW_1024x32_400MHz_a1" }) {
      assertTrue(cut, new File(dir, "rtl/" + cut + "_func.v").isFile());
      assertTrue(new File(dir, "run_sample/testbench/" + cut + "/func_mem/testbench_func.v").isFile());
      // The Real RTL asked for by -emit is not written.
      assertFalse(new File(dir, "rtl/" + cut + ".v").exists());
    }
  }
}
