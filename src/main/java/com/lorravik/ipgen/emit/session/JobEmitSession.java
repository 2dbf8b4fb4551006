/*
 * Root session for one job. Starting it deletes old output files, then adds a FileEmitSession for
 * the input file, or throws TranslationException if no input file is set. The configuration stored
 * at construction supplies the job's name and the argument for the no-argument RunSession.
 */
package com.lorravik.ipgen.emit.session;

import com.lorravik.ipgen.run.TranslationException;

public class JobEmitSession extends TreeSession{

	private final SessionRunHolder runConfig;

	public JobEmitSession(SessionRunHolder runConfig) {
		this.runConfig = runConfig;
	}

	@Override
	public String getUniqueName() {
		return "JOB " + runConfig.getName();
	}

	@Override
	public void StartSession(SessionRunHolder runConfig) {
		InitDirs(runConfig);
		TranslateAndEmit(runConfig);
	}
	
	private void InitDirs(SessionRunHolder runConfig) {
		runConfig.cleanOldFiles();
	}

	@Override
	public void EndSession(SessionRunHolder runConfig) {

	}

	private void TranslateAndEmit(SessionRunHolder runConfig) throws TranslationException {

		if (runConfig.getInputFile() == null) {
			throw new TranslationException("No file to translate.");
		}
		AddSession(new FileEmitSession(runConfig));
	}

	public void RunSession() {
		RunSession(runConfig);
	}

	

}
