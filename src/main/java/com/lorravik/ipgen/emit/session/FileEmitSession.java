/*
 * Picks how to read the run's input file from its extension and adds the matching child session. A
 * .txt extension is always rejected. A .jsn or .json file is parsed with Jackson and handed to
 * EstimatorJsonSession when its root has a cuts key, otherwise to IpgenJsonSession. Any other
 * extension throws TranslationException.
 */
package com.lorravik.ipgen.emit.session;

import com.lorravik.ipgen.run.TranslationException;

import java.io.File;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class FileEmitSession extends TreeSession {

	private static final String extError = "\nFile extension not recongnised. Only .txt or .jsn or .json are allowed.";

	/**
	 * Used only for the unique name; StartSession reads the input file through its own parameter.
	 */
	SessionRunHolder runConfig;

	public FileEmitSession(SessionRunHolder runConfig) {
		this.runConfig = runConfig;
	}

	@Override
	public String getUniqueName() {
		return "File -- " + runConfig.getInputFile().getAbsolutePath();
	}

	@Override
	public void StartSession(SessionRunHolder runConfig) {
		TranslateFile(runConfig.getInputFile());
	}

	@Override
	public void EndSession(SessionRunHolder runConfig) {

	}

	private void TranslateFile(File file) throws TranslationException {
		String ext = getExtension(file);
		if (ext.equalsIgnoreCase("txt")) {
			L.info("Assuming Result Blob format for file :" + file.getAbsolutePath());
			TranslateTextFile(file);
		} else if (ext.equalsIgnoreCase("jsn") || ext.equalsIgnoreCase("json")) {
			TranslateJsonFile(file);
		} else {
			throw new TranslationException(extError);
		}
	}

	public static String getExtension(File file) throws TranslationException {
		String fileName = file.getName();
		int dotPos = fileName.lastIndexOf(".");
		// Accepts a dot in any position except the last. Both a.json and .json give json, while a.
		// (dot last) and a (no dot, index -1) throw.
		if (dotPos < fileName.length() - 1 && dotPos >= 0) {
			return fileName.substring(dotPos + 1);
		} else {
			throw new TranslationException("File has no extension. :" + fileName + extError);
		}
	}

	private void TranslateJsonFile(File file) throws TranslationException {

		// Jackson Jsonnode objectMapper
		ObjectMapper m = new ObjectMapper();

		try {
			JsonNode rootNode = m.readValue(file, JsonNode.class);

			if (isEstimatorJson(rootNode)) {
				L.info("Assuming Estimator JSON format for file :" + file.getAbsolutePath());
				AddSession(new EstimatorJsonSession(rootNode));
			} else {
				L.info("Assuming Ipgen JSON format for file :" + file.getAbsolutePath());
				AddSession(new IpgenJsonSession(rootNode, file.getAbsoluteFile()));
			}
		} catch (Throwable t) {
			throw new TranslationException("Error Reading JSON:", t);
		}
	}

	private boolean isEstimatorJson(JsonNode rootNode) {
		// Only the presence of a top-level cuts field is checked, not its type or its contents.
		if (rootNode.has("cuts")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Result blob input is not supported.
	 *
	 * @param file
	 * @throws TranslationException
	 */
	private void TranslateTextFile(File file) throws TranslationException {
		throw new TranslationException("Input of result blob is not supported yet. Please feed in estimator json instead.");
	}
}
