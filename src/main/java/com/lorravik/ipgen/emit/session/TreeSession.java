/*
 * Runs a tree of emit sessions depth-first with one shared run holder: StartSession, then each
 * child's RunSession in the order added, then EndSession, logging at start and end.
 */
package com.lorravik.ipgen.emit.session;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class TreeSession implements IEmitSession {
    public static final Logger L = LoggerFactory.getLogger(TreeSession.class);

	private final List<IEmitSession> children = new LinkedList<IEmitSession>();
	
	@Override
	final public void RunSession(SessionRunHolder runConfig){
		L.info("Starting Session "+getUniqueName());
		StartSession(runConfig);
		// Each child's whole subtree finishes before the next child starts.
		for(IEmitSession session:children){
			session.RunSession(runConfig);
		}
		EndSession (runConfig);
		L.info("Ending Session "+getUniqueName());
	}
	
	final public void AddSession(IEmitSession session){
		children.add(session);
	}
	
	final public void AddAll (List<IEmitSession> sessionList){
		for(IEmitSession session:sessionList){
			this.AddSession(session);
		}
	}
	
	abstract public void StartSession (SessionRunHolder runConfig);
	abstract public void EndSession (SessionRunHolder runConfig);

}
