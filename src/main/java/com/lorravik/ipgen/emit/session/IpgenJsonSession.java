package com.lorravik.ipgen.emit.session;

import java.io.File;

import org.codehaus.jackson.JsonNode;

/**
 * Implements the session contract directly, taking a parsed JSON root and its source file at
 * construction.
 */
public class IpgenJsonSession implements IEmitSession {

	public IpgenJsonSession(JsonNode rootNode, File file) {
	}

	@Override
	public void RunSession(SessionRunHolder runConfig) {

	}

	@Override
	public String getUniqueName() {
		return null;
	}

}
