/*
 * Serves repeated estimator runs over stdin: lines before "__START__" are ignored, each following
 * line up to "__END__" becomes one argument, and the collected arguments run through
 * EstimatorCmdLineRunner without exiting on error. "__SHUTDOWN__" at any point, or end of input,
 * exits with status 0; a read failure exits with status 1.
 */
package com.lorravik.estimator.run;

import com.lorravik.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EstimatorCmdLineRunnerLoop {

  public static final Logger L = LoggerFactory
      .getLogger(EstimatorCmdLineRunnerLoop.class);

  static {
    if (!L.isInfoEnabled()) {
      Utils.setLogLevel(L, "info");
    }
  }

  private static final String START_TAG = "__START__";
  private static final String END_TAG = "__END__";
  private static final String LISTENING_TAG = "Listening ... ";
  private static final String SHUTDOWN_TAG = "__SHUTDOWN__";

  public static void main(String[] args) {
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

    while (true) {
      try {
        boolean started = false;
        List<String> argsList = new ArrayList<String>();

        String line;
        L.info(LISTENING_TAG);
        while ((line = br.readLine()) != null) {
          System.err.println("Got line " + line);

          // Checked before the start and end tags, so it ends the process even in the middle of an
          // argument block.
          if (SHUTDOWN_TAG.equals(line)) {
            L.info("Recieved shutdown signal .. exiting normally");
            System.exit(0);
            continue;
          }

          // The start tag itself is not kept; e.g. lines "x", "__START__", "-a", "v", "__END__"
          // give the arguments ["-a", "v"].
          if (!started) {
            started = START_TAG.equals(line);
            continue;
          }
          if (END_TAG.equals(line)) {
            break;
          }
          argsList.add(line);
        }

        if (line == null) {
          L.info("Looks like stdin ended .. exiting normally");
          System.exit(0);
        }

        L.info("Running .. " + argsList);

        // Errors from a run are already logged by the runner and are dropped here so the loop goes
        // back to listening.
        try {
          EstimatorCmdLineRunner.runEstimator(argsList.toArray(new String[0]),
              false);
        } catch (Throwable ignore) {
        }
      } catch (IOException e) {
        L.error("Unable to read from System.in", e);
        System.exit(1);
      }
    }
  }
}
