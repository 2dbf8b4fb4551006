/*
 * Builds an input file of runs, starts the loop on it in a child process with its output in
 * loop.log, and checks which result files appear.
 */
package com.lorravik.estimator.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorravik.common.util.FileUtils;

/**
 * The loop start in a JVM of its own (it ends with System.exit), fed runs on standard input, one argument a line.
 */
public class EstimatorCmdLineRunnerLoopTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String run(String name, String a, String w) {
    String args = "-v sample -t t40 -a " + a + " -w " + w + " -b 32 -f 400 -name " + name + " -dir " + tmp.getRoot();
    // Spaces become newlines, so each argument sits on its own line between the start and end
    // markers.
    return "__START__\n" + args.replace(' ', '\n') + "\n__END__\n";
  }

  @Test
  public void runsEachJobUntilShutdownAndSurvivesABadOne() throws Exception {
    File in = new File(tmp.getRoot(), "in.txt");
    // the middle run lacks -b: the loop logs it and goes on to the next
    FileUtils.WriteFile(in, "ignored before the first start\n" + run("r1", "1R1W", "1K")
        + run("bad", "1RW", "2K").replace("-b\n32\n", "") + run("r2", "2RW", "2K") + "__SHUTDOWN__\n");
    // Kryo needs these packages opened to write the session into the kryo.gz output.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "--add-opens", "java.base/java.util.concurrent.atomic=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
        "--add-opens", "java.base/java.util.regex=ALL-UNNAMED",
        "-cp", System.getProperty("java.class.path"),
        EstimatorCmdLineRunnerLoop.class.getName())
        .directory(tmp.getRoot()).redirectInput(in).redirectErrorStream(true)
        .redirectOutput(new File(tmp.getRoot(), "loop.log")).start();
    assertTrue(p.waitFor(300, TimeUnit.SECONDS));
    // The exit code is 0 even though one run failed: a bad run does not end the loop.
    assertEquals(0, p.exitValue());

    for (String name : new String[] { "r1", "r2" }) {
      for (String ext : new String[] { "txt", "jsn", "kryo.gz", "xlsx" }) {
        assertTrue(name + "." + ext, new File(tmp.getRoot(), name + "." + ext).length() > 0);
      }
    }
    // 2K words of 32 bits at 400 MHz appear as 2048x32_400MHz in the text report.
    assertTrue(FileUtils.ReadFromFile(new File(tmp.getRoot(), "r2.txt")).contains("2RW_2048x32_400MHz"));
    assertFalse(new File(tmp.getRoot(), "bad.txt").exists());
  }
}
