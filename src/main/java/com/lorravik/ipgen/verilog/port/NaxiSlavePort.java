/*
 * Slave-side NAXI port: named from the prefix plus "_s" (or "s"), with flipped directions and its
 * index shifted past the masters, so with two masters slave 0 uses index 2.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.ipgen.ip.data.PortSpec;

public class NaxiSlavePort extends NaxiBasePort {

	public NaxiSlavePort(String prefix, int index, PortSpec ps) {
		super((prefix != null &&!prefix.isEmpty()) ? prefix+"_s" : "s", ps.numNaxiMasterPorts() + index, ps, true, ps.aps);
	}

	@Override
	public String getPortName() {
		return "NAXI-Slave" ;
	}
}
