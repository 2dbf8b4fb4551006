/*
 * Calls MemogenWebAPI in-process: a full run that returns a session, an argument check that
 * returns a message, and a lookup of which algorithms have RTL.
 */
package com.lorravik.memogen.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorravik.common.build.Mode;
import com.lorravik.memogen.base.MemobaseSession;

/**
 * The Java API a web application calls: it runs in the caller's process, so failures come back as exceptions or
 * messages, never as an exit.
 */
public class MemogenWebAPITest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String[] args(String name) {
    return new String[] { "-v", "sample", "-t", "t40", "-a", "2RW", "-f", "300", "-w", "512,2048", "-b", "16",
        "-name", name, "-dir", tmp.getRoot().getPath() };
  }

  @Test
  public void runsEstimateAndGeneration() {
    // The widths 512 and 2048 give two cuts. Keys in the cut map carry the run name as a prefix.
    MemobaseSession s = MemogenWebAPI.runMemogen(Mode.INTERNAL, args("web"));
    assertEquals(2, s.getIpgenSessionRes().getCutMap().size());
    assertTrue(s.getIpgenSessionRes().getCutMap().containsKey("web_2RW_2048x16_300MHz_a1"));
  }

  @Test
  public void checksArguments() {
    // A null return means the arguments are valid; otherwise the return is the error message.
    assertNull(MemogenWebAPI.isMemogenArgsValid(Mode.INTERNAL, args("ok")));
    assertTrue(MemogenWebAPI.isMemogenArgsValid(Mode.INTERNAL, new String[] { "-v", "sample", "-t", "t40" })
        .contains("Missing required options"));
  }

  @Test
  public void knowsWhichAlgorithmsHaveRtl() {
    assertTrue(MemogenWebAPI.isRTLSupported("1R1W_B10"));
    // A library-only algorithm name reports no RTL support.
    assertFalse(MemogenWebAPI.isRTLSupported("1R1W_LIB"));
  }
}
