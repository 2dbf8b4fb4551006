/*
 * Runs one estimator job from command-line arguments: builds an args processor, creates a session,
 * runs it, emits results and, when the session persists to the database, records success. A
 * failure at any stage goes to takeCareOfError, which logs it, records an error status when a
 * persisting session exists, then either exits the JVM with status 1 or throws
 * EstimatorRuntimeException. Since it never returns normally, a failed stage skips all later ones.
 */
package com.lorravik.estimator.run;

import com.lorravik.common.build.Mode;
import com.lorravik.common.build.ModeFileReader;
import com.lorravik.common.license.ToolLicenseContext;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.estimator.db.DBPersistor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EstimatorCmdLineRunner {

  public static final Logger L = LoggerFactory
      .getLogger(EstimatorCmdLineRunner.class);

  static {
    // Raises the logger to info when that level is not already enabled, so progress and error
    // messages are emitted.
    if (!L.isInfoEnabled()) {
      Utils.setLogLevel(L, "info");
    }
  }

  public static void main(String[] args) {
    runEstimator(args, true);
  }

  public static EstimatorSession runEstimator(
      String[] args, boolean systemExitOnException) {
    // License scope is set before the build mode is read and the arguments are processed.
    ToolLicenseContext.setLicenseScope(ToolLicenseContext.ToolLicScope.ESTIMATOR);
    return runEstimator(ModeFileReader.FILE_MODE(), args, systemExitOnException);
  }

  public static EstimatorSession runEstimator(
      Mode mode, String[] args, boolean systemExitOnException) {
    EstimatorSession ret = null;
    try {
      EstimatorCmdLineArgsProcessor argsp = null;
      argsp = new EstimatorCmdLineArgsProcessor(mode, args);
      ret = runEstimator(argsp, systemExitOnException);
    } catch (Throwable t) {
      takeCareOfError(mode, "Command line arguments improper",
          null, t, systemExitOnException);
    }
    return ret;
  }

  public static EstimatorSession runEstimator(
      EstimatorCmdLineArgsProcessor argsp, boolean systemExitOnException) {

    Mode mode = argsp.getArgsMode();

    EstimatorSession session = null;
    try {
      session = argsp.createNewEstimatorSession();
    } catch (Throwable t) {
      takeCareOfError(mode, "Error creating estimator session",
          null, t, systemExitOnException);
      return null;
    }

    try {

      // When the processor already finished the request while parsing, the session is returned
      // without running, emitting or persisting.
      if (argsp.isWorkDone()) {
        return session;
      }

      session.run();
    } catch (Throwable t) {
      takeCareOfError(mode, "Error running estimator session",
          session, t, systemExitOnException);
    }

    try {
      session.emitResults();
    } catch (Throwable t) {
      takeCareOfError(mode, "Error emitting results",
          session, t, systemExitOnException);
    }

    try {
      if (session.isPersistToDB()) {
        writeJobSuccessStatus(session.getDbPersistor(), session.getJobId(),
            session.getJtime(), session.getArgs());
      }
    } catch (Throwable t) {
      takeCareOfError(mode, "Error persisting successful job status",
          session, t, systemExitOnException);
    }
    return session;
  }

  /**
   * The finally block always ends by exiting or by throwing the original error wrapped with
   * externalError, even when logging or the database write fails; such a secondary failure is only
   * logged.
   */
  private static void takeCareOfError(final Mode mode,
      final String externalError, final EstimatorSession session,
      final Throwable t, boolean systemExitOnException) {
    try {
      logError(mode, externalError, t);
      if (session != null && session.isPersistToDB()) {
        writeJobErrorStatus(session.getDbPersistor(), session.getJobId(),
            session.getJtime(), session.getArgs(), externalError, t);
      }
    } catch (Throwable t1) {
      logError(mode, "Error taking care of error: ", t1);
    } finally {
      if (systemExitOnException) {
        System.exit(1);
      } else {
        throw new EstimatorRuntimeException(externalError, t);
      }
    }
  }

  private static void logError(final Mode mode, final String externalError,
      final Throwable t) {
    // Outside INTERNAL mode only the root-cause message is logged; INTERNAL or a null mode also
    // logs the full stack trace.
    if (mode != null && mode != Mode.INTERNAL) {
      L.error(externalError + ": " + Utils.getRootCauseUserDisplayString(t));
    } else {
      L.error(externalError + ": " + Utils.getRootCauseUserDisplayString(t), t);
    }
  }

  private static void writeJobErrorStatus(DBPersistor dbp, int jobId,
      long jtime, String[] args, String externalError, Throwable t)
      throws SQLException {

    // The full stack trace is captured as text and stored as the internal error alongside the
    // user-facing message.
    StringWriter sw = new StringWriter();
    PrintWriter pr = new PrintWriter(sw);
    pr.flush();
    t.printStackTrace(pr);
    writeJobStatus(dbp, jobId, jtime, args, false, externalError, sw.toString());
  }

  private static void writeJobSuccessStatus(DBPersistor dbp, int jobId,
      long jtime, String[] args) throws SQLException {
    writeJobStatus(dbp, jobId, jtime, args, true, null, null);
  }

  private static void writeJobStatus(DBPersistor dbp, int jobId, long jtime,
      String[] args, boolean success, String externalError,
      String internalError) throws SQLException {
    L.debug("Writing job status to : " + dbp.getConnectionURL());
    // jtime is a start time in epoch milliseconds; the elapsed milliseconds are cast to int and
    // passed to Utils.ceil with 1000 before being stored as the time taken.
    int time_taken = Utils.ceil(
        (int) (System.currentTimeMillis() - jtime), 1000);
    dbp.persistJobStatus(jobId, jtime, args, time_taken, success,
        externalError, internalError);
  }
}
