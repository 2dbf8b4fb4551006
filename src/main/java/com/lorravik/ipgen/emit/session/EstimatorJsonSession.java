/*
 * Turns a parsed estimator JSON tree into child sessions when started, and reports on the cuts
 * collected in the run's session result when ended. Starting clears old output files, runs the
 * translator and adds every session it returns. An empty list is logged as an error, and the empty
 * list is still added.
 */
package com.lorravik.ipgen.emit.session;

import com.lorravik.ipgen.emit.script.ScriptUtils;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.run.IpgenRunner;
import com.lorravik.ipgen.translation.estimator.EstimatorJsonTranslator;

import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class EstimatorJsonSession extends TreeSession {

	private final JsonNode rootNode;

	public EstimatorJsonSession(JsonNode rootNode) {
		this.rootNode = rootNode;
	}

	@Override
	public void StartSession(SessionRunHolder runConfig) {

		L.debug("Starting Estimator Json Session.");
		runConfig.cleanOldFiles();

		EstimatorJsonTranslator translator = new EstimatorJsonTranslator(rootNode, runConfig);

		List<IEmitSession> sessionList = translator.Translate();

		if (sessionList.isEmpty()) {
			IpgenRunner.getLogger().error("Could not persist the cut. No cut found.");
		}
		AddAll(sessionList);
	}

	@Override
	public void EndSession(SessionRunHolder runConfig) {
		 Collection<IpgenInput> cuts = runConfig.getSessionResult().getCutMap().values();
		// With no collected cuts, nothing is emitted or logged. For each cut, scripts are emitted
		// before the unroller runs. The summary lists every cut name separated by spaces, for
		// example Memory Cores Generated: a b.
		if (!cuts.isEmpty()) {
			for (IpgenInput mgi : cuts) {
				ScriptUtils.EmitStuff(runConfig, mgi);
				ScriptUtils.runUnroller(runConfig, mgi);
			}

			IpgenRunner.getLogger()
					.info("Designs have been persisted to " + runConfig.getRtlDir(false).getName()
							+ ", " + runConfig.getRunSampleDir().getName() + " and " + runConfig.getDocDir().getName()
							+ " directories under " + runConfig.getJobDirectory().getAbsolutePath());

			String cutNamesStr = "Memory Cores Generated:";
			for (IpgenInput mgi : cuts) {
				cutNamesStr += " " + mgi.getName();
			}
			IpgenRunner.getLogger().info(cutNamesStr);
		}
	}

	@Override
	public String getUniqueName() {
		return "Estimator Translation --";
	}

}
