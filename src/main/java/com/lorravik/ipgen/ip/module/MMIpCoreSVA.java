/*
 * Builds an assertion core in which every port is an input, so the module only observes. Checkers
 * are emitted over its ports and the private memory ports, using the RAM-wrap set when the RTL
 * capability says ramwrap and the general set otherwise. An SVA wrap module is then instantiated
 * with the same port and parameter connections. Unlike the other core variants, it keeps the debug
 * port.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.intf.InterfaceAssertChecker;
import com.lorravik.ipgen.ip.intf.InterfaceRamWrapChecker;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.StitchNode;

public class MMIpCoreSVA extends MMIPCoreBase
{
	private final MMSVAWrapModule sva;

	public MMIpCoreSVA(String path, String prefix, IP ip, IpgenInput mgi, EmitType emitType) {
		super(path, prefix + "_core_sva", ip, mgi, emitType, true);
		ModuleUtils.addGenericPassThruWires(ip.getAlgoSpec().getRtlCap(), ports.common.gports);
		// Ports become inputs before the checkers are emitted, so the checkers see the observing
		// directions.
		AllArgsAsInput();
		if (ip.getRtlcap().isRamwrap())
			InterfaceRamWrapChecker.EmitCheckers(this, ps, ports, ip,mem_private.ports, getParameters());
		else
			InterfaceAssertChecker.EmitCheckers(this, ps, ports, ip,mem_private.ports, getParameters());
		sva = new MMSVAWrapModule("",prefix,ip,emitType);
		StitchSVA(ip,prefix);
	}

	// Instantiate SVA and BIND to Core_Module
	private void StitchSVA(IP ip, String prefix) {
		StitchNode sn = new StitchNode(sva,"sva",true)
		.add(sva.ports,ports)
		.add(sva.mem_private.ports,mem_private.ports,null,null)
		.add(getParameters(),false)
		;
		 add(sn);
	}

	@Override
	public final void ObfuscateParams() {
		super.ObfuscateParams();
		if (sva != null)
			sva.ObfuscateParams();
	}
}
