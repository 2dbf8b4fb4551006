package com.lorravik.ipgen.emit.session;

/**
 * Contract for a runnable unit of emit work with a display name.
 */
public interface IEmitSession {

	public abstract String getUniqueName();

	public abstract void RunSession(SessionRunHolder runConfig);

}
