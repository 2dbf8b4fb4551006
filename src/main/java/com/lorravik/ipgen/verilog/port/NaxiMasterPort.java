/*
 * Master-side NAXI port: named from the prefix plus "_m", or "m" alone when the prefix is null or
 * empty, with unflipped directions.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.ipgen.ip.data.PortSpec;

public class NaxiMasterPort extends NaxiBasePort {

	
	public NaxiMasterPort(String prefix, int index, PortSpec ps) {
		super((prefix != null  &&!prefix.isEmpty()) ? prefix+"_m" : "m", index, ps, false, ps.aps);
	}

	@Override
	public String getPortName() {
		return "NAXI-Master";
	}

}
