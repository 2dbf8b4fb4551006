/*
 * Parses ipgen arguments and runs a generation session along one of two paths. From the command
 * line, main runs in INTERNAL mode with a JobEmitSession. An embedding caller instead passes
 * estimator JSON, which goes to an EstimatorJsonSession. Each path builds an IpgenArgProcessor,
 * stops early when it reports the job done, wraps it in a SessionRunHolder and returns that
 * holder's session result. Failures pass through handleError, which logs and then either exits the
 * JVM or rethrows.
 */
package com.lorravik.ipgen.run;

import com.lorravik.common.build.Mode;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cut;
import com.lorravik.ipgen.emit.session.EstimatorJsonSession;
import com.lorravik.ipgen.emit.session.JobEmitSession;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.emit.session.SessionRunHolder.IpgenSessionResult;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpgenRunner {
	private static final Logger L = LoggerFactory.getLogger(IpgenRunner.class);
	static {
		if (!L.isInfoEnabled())
			Utils.setLogLevel(L, "info");
	}

	public static IpgenSessionResult RunIpgen(IpgenArgProcessor margs, boolean systemExitOnException,
			JsonNode estimatorJsonResult, String externalCmdLine) {
		try {
			if (margs.isJobDone())
				return null;
			SessionRunHolder runConfig = new SessionRunHolder(margs);
			runConfig.setExternalCmdLine(externalCmdLine);
			new EstimatorJsonSession(estimatorJsonResult).RunSession(runConfig);
			return runConfig.getSessionResult();
		} catch (Throwable t) {
			// handleError never returns normally; it exits or throws, so the return below is not
			// reached.
			handleError("Error Running Ipgen Session", margs, t, systemExitOnException, false);
			return null;
		}
	}

	/**
	 * Checks arguments with DoArgSanity without running a session; the holder is discarded, and
	 * any failure is rethrown with an empty message and the original cause.
	 */
	public static IpgenArgProcessor ProcessArgs(Mode mode, String[] args, String externalCmdLine, List<Cut> cuts,
			boolean isExcelIn) {

		try {
			IpgenArgProcessor margs = null;
			margs = new IpgenArgProcessor(mode, args, cuts, isExcelIn);
			if (margs.isJobDone()) {
				return margs;
			}
			SessionRunHolder runConfig = new SessionRunHolder(margs);
			runConfig.setExternalCmdLine(externalCmdLine);
			runConfig.DoArgSanity();
			return margs;
		} catch (Throwable t) {
			throw new IpgenRuntimeException("", t);
		}

	}

	public static void main(String[] args) {
		RunIpgen(args, true);
	}

	private static IpgenSessionResult RunIpgen(String[] args, boolean systemExitOnException) {
		IpgenArgProcessor margs = null;
		JobEmitSession session = null;
		try {
			// No cuts are passed and Excel input is off on this path.
			margs = new IpgenArgProcessor(Mode.INTERNAL, args, null, false);
			if (margs.isJobDone())
				return null;
		} catch (Throwable t) {
			// After this call the JVM has exited or an exception is thrown, so the second block
			// never runs with a null margs left by a failed parse.
			handleError("Incorrect cmd-Line arguments.", margs, t, systemExitOnException, true);
		}

		try {
			SessionRunHolder runConfig = new SessionRunHolder(margs);
			runConfig.DoArgSanity();
			session = new JobEmitSession(runConfig);
			session.RunSession();
			return runConfig.getSessionResult();
		} catch (Throwable t) {
			handleError("Error Running Ipgen Session", margs, t, systemExitOnException, false);
			return null;
		}
	}

	private static void handleError(String errorDesc, IpgenArgProcessor margs, Throwable t, boolean systemExitOnException,
			boolean printHelp) {
		try {
			L.error(errorDesc, t);
		} catch (Throwable t1) {
			L.error("Error taking care of error", t1);
		} finally {
			if (systemExitOnException) {
				System.exit(1);
			} else
				throw new IpgenRuntimeException(errorDesc, t);
		}
	}

	public static Logger getLogger() {
		return L;
	}
}
