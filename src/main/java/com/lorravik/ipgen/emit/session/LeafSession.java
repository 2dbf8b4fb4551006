package com.lorravik.ipgen.emit.session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for sessions without children. RunSession logs debug lines around a single call to the
 * subclass's InSession, which receives no configuration. The name is fixed at construction, and
 * the logger uses IEmitSession's category.
 */
public abstract class LeafSession implements IEmitSession {

	protected final static Logger L = LoggerFactory.getLogger(IEmitSession.class);

	private final String uniqueName;

	public LeafSession(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	@Override
	public void RunSession(SessionRunHolder runConfig) {
		L.debug("InSession For " + getUniqueName());
		InSession();
		L.debug("Session Completed For " + getUniqueName());
	}

	protected abstract void InSession();

	@Override
	public String getUniqueName() {
		return uniqueName;
	}
}
