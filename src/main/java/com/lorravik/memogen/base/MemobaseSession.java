/*
 * Holds the two results of one memogen run, an EstimatorSession and a
 * SessionRunHolder.IpgenSessionResult, in final fields that the constructor sets once and the
 * getters return.
 */
package com.lorravik.memogen.base;

import com.lorravik.estimator.run.EstimatorSession;
import com.lorravik.ipgen.emit.session.SessionRunHolder;

import java.beans.ConstructorProperties;

public class MemobaseSession {

	private final EstimatorSession estimatorSession;

	private final SessionRunHolder.IpgenSessionResult ipgenSessionRes;

	public EstimatorSession getEstimatorSession() {
		return estimatorSession;
	}

	public SessionRunHolder.IpgenSessionResult getIpgenSessionRes() {
		return ipgenSessionRes;
	}

	@ConstructorProperties({"estimatorSession", "ipgenSessionRes"})
	public MemobaseSession(EstimatorSession estimatorSession,
			SessionRunHolder.IpgenSessionResult ipgenSessionRes) {
		super();
		this.estimatorSession = estimatorSession;
		this.ipgenSessionRes = ipgenSessionRes;
	}

}
