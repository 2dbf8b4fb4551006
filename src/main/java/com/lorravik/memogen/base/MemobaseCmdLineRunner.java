/*
 * Runs memogen end to end from a command line: it prints a banner, parses the args through
 * MemobaseCmdLineArgsProcessor, and runs the estimator. Then, unless the processor rules ipgen
 * out, it installs the estimator's library manager and runs ipgen on the estimator's results.
 * Every failure goes through takeCareOfError, which either exits the JVM with status 1 or throws a
 * RuntimeException, so a failing stage stops the run. The returned MemobaseSession holds whichever
 * sessions were produced.
 */
package com.lorravik.memogen.base;

import com.lorravik.common.build.Mode;
import com.lorravik.common.build.ModeFileReader;
import com.lorravik.common.license.ToolLicenseContext;
import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.common.version.Version;
import com.lorravik.estimator.common.MemoryUsage;
import com.lorravik.estimator.run.EstimatorCmdLineRunner;
import com.lorravik.estimator.run.EstimatorSession;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.ip.data.LibraryManagerConnector;
import com.lorravik.ipgen.run.IpgenRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for the command line version of memogen.
 */
public class MemobaseCmdLineRunner {

    private static final String TOOL_FEATURE = "ENGINE";
    public static final Logger L = LoggerFactory.getLogger(MemobaseCmdLineRunner.class);
    public static final Logger LD = LoggerFactory.getLogger(MemobaseCmdLineRunner.class);

    public static MemobaseSession runMemogen(final Mode mode, String[] args, boolean systemExitOnException) {

        String binaryName = ToolLicenseContext.getScope().getBinaryName();
        System.out.println("Renaissance 4X (c) 2015 Acme Labs. - " + binaryName + " [v" + Version.getVersionString() + "] - All rights reserved.");
        // Forces info level so the startup and progress messages show; after parsing, the level
        // follows the root logger if that logger is info-enabled.
        if (!L.isInfoEnabled())
            Utils.setLogLevel(L, "info");

        MemobaseCmdLineArgsProcessor argsp = null;
        SessionRunHolder.IpgenSessionResult ipgenSessionRes = null;

        try {
            argsp = new MemobaseCmdLineArgsProcessor(mode, args);
            if (Utils.getRootLogger().isInfoEnabled())
                Utils.setLogLevel(L, Utils.getRootLogLevel());

            // Help or version already finished the work, so no sessions are produced.
            if (argsp.isWorkDone())
                return new MemobaseSession(null, ipgenSessionRes);
        } catch (Throwable t) {
            takeCareOfError("Command line arguments improper - " + t.getMessage(), t, systemExitOnException);
        }

        if (argsp == null) {
            takeCareOfError("CmdlineArgsProcessor null", new NullPointerException("CmdlineArgsProcessor null"),
                    systemExitOnException);
            return new MemobaseSession(null, ipgenSessionRes);
        }


        EstimatorSession estimatorSession = null;
        if (argsp.isEstimatorRunNeeded()) {
            try {
                estimatorSession = EstimatorCmdLineRunner.runEstimator(argsp.getEstimatorArgsProcessor(), false);
            } catch (Throwable t) {
                takeCareOfError("Estimator run failed", t, systemExitOnException);
            }
        }

        // Ipgen needs the estimator session for its library manager and results JSON, so it runs
        // only when that session exists.
        if (estimatorSession == null) {
            takeCareOfError("EstimatorSession null", new NullPointerException("EstimatorSession null"),
                    systemExitOnException);
        } else if (argsp.isIpgenRunNeeded()) {
            try {
                L.info("Constructing design files ... ");
                L.debug("[Memory Usage before GC] " + MemoryUsage.memoryUsage());

                // Collects garbage and waits a second, so the memory figures logged around this
                // step reflect the heap just before ipgen starts.
                Utils.memoryUsageAfterGC();
                Thread.sleep(1000);
                L.debug("[Memory Usage after GC] " + MemoryUsage.memoryUsage());

                L.debug("Reading lib manager.");
                // The library manager is installed from the estimator's provider before RunIpgen,
                // which runs on the estimator's results JSON with the original args joined by
                // spaces.
                LibraryManagerConnector.instance(estimatorSession.getLibMgrProvider().newLibMgr());
                L.debug("[Memory Usage after reading lib mgr] " + MemoryUsage.memoryUsage());
                ipgenSessionRes = IpgenRunner.RunIpgen(argsp.getIpgenArgProcessor(), false, estimatorSession.getResultsJsonRoot(),
                        EmitUtils.insertDelim(" ", (Object[]) args).toString());
            } catch (Throwable t) {
                takeCareOfError("Ipgen run failed", t, systemExitOnException);
            }
        }

        return new MemobaseSession(estimatorSession, ipgenSessionRes);
    }

    private static void takeCareOfError(String externalErrorMsg, Throwable t, boolean systemExitOnException) {
        String errorMsg = externalErrorMsg;

        // The root cause text is appended only when the message does not already contain it.
        if (!errorMsg.contains(Utils.getRootCauseUserDisplayString(t)))
            errorMsg += ": " + Utils.getRootCauseUserDisplayString(t);

        L.error(errorMsg);
        L.debug("[Memory Usage at error] " + MemoryUsage.memoryUsage());
        if (ModeFileReader.IS_UNENCRYPTED_MODE())
            t.printStackTrace();
        // Wraps the cause with the plain message, then either exits with status 1 or throws it
        // again, wrapped once more.
        takeCareOfError(new RuntimeException(externalErrorMsg, t), systemExitOnException);
    }

    private static void takeCareOfError(Throwable t, boolean systemExitOnException) {
        if (systemExitOnException)
            System.exit(1);
        else
            throw new RuntimeException(t);
    }
}
