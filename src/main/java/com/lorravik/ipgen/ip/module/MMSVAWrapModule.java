/*
 * Names the wrapper algo_<lowercased RTL algorithm>_sva and then calls AllArgsAsInput.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;

public class MMSVAWrapModule extends MMWrapBase {

	public MMSVAWrapModule(String path, String prefix, IP ip, EmitType emitType) {
		super(path, "algo_" + ip.getRtlAlgo().toLowerCase() + "_sva", ip, emitType);
		AllArgsAsInput();
	}

}
