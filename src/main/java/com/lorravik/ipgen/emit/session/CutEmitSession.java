/*
 * Groups the inputs of one cut under a session named CUT plus the cut id. Starting it registers
 * one ResultEmitSession child per input, in list order, and ending it does nothing.
 */
package com.lorravik.ipgen.emit.session;

import com.lorravik.ipgen.ip.data.IpgenInput;

import java.util.List;

public class CutEmitSession extends TreeSession {

	private final List<IpgenInput> cutRes;
	private final String cutId;

	public CutEmitSession(List<IpgenInput> cutRes, String cutId) {
		this.cutRes = cutRes;
		this.cutId = cutId;
	}

	@Override
	public String getUniqueName() {
		return "CUT " + cutId;
	}


	@Override
	public void StartSession(SessionRunHolder runConfig) {
		for (int i = 0; i < cutRes.size(); ++i) {
			AddSession(new ResultEmitSession(cutRes.get(i)));
		}
	}


	@Override
	public void EndSession(SessionRunHolder runConfig) {
	}

}
