package com.lorravik.common.util;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Throwables;

/**
 * Runs external commands through ProcessBuilder.
 */
public class ProcessUtil {

  private static final Logger L = LoggerFactory.getLogger(ProcessUtil.class);

  /**
   * A started process; the caller owns it (e.g. destroys it from a shutdown hook).
   */
  public static class ProcessGroup {
    private final Process process;

    ProcessGroup(Process process) {
      this.process = process;
    }

    public Process getProcess() {
      return process;
    }
  }

  /**
   * Runs cmd in dir and waits for it. With showOutput set, the command's output and errors go to
   * this process's console; otherwise they are discarded. Returns the exit code; a non-zero one is
   * logged. A command that cannot start throws unchecked.
   */
  public static int executeProcessBlocking(List<String> cmd, String dir, boolean showOutput) {
    // Merging stderr into stdout lets the single redirect below cover both streams.
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File(dir)).redirectErrorStream(true);
    // Output is discarded rather than left unread so that a chatty command cannot block on a full
    // pipe.
    pb.redirectOutput(showOutput ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.DISCARD);
    try {
      int rc = pb.start().waitFor();
      if (rc != 0)
        L.warn("Command " + cmd + " in " + dir + " exited with " + rc);
      return rc;
    } catch (Exception e) {
      // Both a start failure and an interrupted wait end up here and are rethrown unchecked.
      throw Throwables.propagate(e);
    }
  }

  /**
   * Starts cmd in dir and returns at once; its output goes to this process's console.
   */
  public static ProcessGroup executeProcessNonBlocking(List<String> cmd, String dir) {
    // The child shares this process's stdin, stdout and stderr, so nothing needs to drain its
    // pipes.
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File(dir)).inheritIO();
    try {
      return new ProcessGroup(pb.start());
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }
}
