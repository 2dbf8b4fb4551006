/*
 * Wraps a packed memory as a module that exposes its own packed-memory ports plus the ports of a
 * private inner memory. The constructor builds an inverted-direction MMMemModule and, for
 * experimental bank configs, a CoreMemModule on the same inner ports, removing generic ports from
 * both. getArguments and getParameters then read from these inner modules.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.core.CoreMemModule;
import com.lorravik.ipgen.ip.data.AlgoSpec;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.LinkedList;
import java.util.List;

public class MMWrapBase extends AbstractPackedMemoryModule {

	public final MMMemModule mem_private;
	public final CoreMemModule core_mem_private;
	public final IP ip;

	public MMWrapBase(String Path, String szMasterWName, IP mip, EmitType emitType) {
		super(Path, szMasterWName + "_wrap", getPortSpec(mip), false, false);
		ip = mip;
		mem_private = new MMMemModule(Path, szMasterWName, mip, emitType, AbstractPortBus.PD.Invert, true);
		for (PortCollection pc : mem_private.ports.portList)
			pc.gports.purgeAll();
		mem_private.common.gports.purgeAll();
		if (mip.getBankConfig().isExperimental()) {
			// Passes mem_private.ports in, so mem_private must be built and purged before this
			// line.
			core_mem_private = new CoreMemModule("", Path, szMasterWName, mip, emitType, AbstractPortBus.PD.Invert, true, mem_private.ports);
			for (PortCollection pc : core_mem_private.ports.portList)
				pc.gports.purgeAll();
			core_mem_private.common.gports.purgeAll();
		} else 
			core_mem_private = null;
		
		// Pass-through wires go only into the wrapper's own common generic ports, which the purges
		// above never touch.
		ModuleUtils.addGenericPassThruWires(mip.getAlgoSpec().getRtlCap(), super.ports.common.gports);
	}

	private static PortSpec getPortSpec(IP mip) {
		AlgoSpec as = mip.getAlgoSpec();
		return new PortSpec(mip.getAlgoParams(), mip.getRtlcap(), AbstractPortBus.PD.PkdMem, mip.getPortCap(),
				new PortSpec.GenPortSpec(!mip.getRtlcap().isRamwrap(), true, true, true, true, as.getRtlCap().isRefresh()),
				new PortSpec.PortLenSpec(mip, false, true), new PortSpec.DebugPortSpec(false, mip, false), 1, 1,
				mip.getNumBanks(), mip.hasBitWritable(), mip.hasBankRefresh(), mip.hasDWSN(), false, false, false, mip.getRtlcap().isPseudobank());
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> ret = new LinkedList<Argument>();
		ret.addAll(super.getArguments());
		// The wrapper's own arguments come first, then those of the core module (experimental
		// configs) or else the mem module.
		if (ip.getBankConfig().isExperimental())
			ret.addAll(core_mem_private.ports.getArguments());
		else
			ret.addAll(mem_private.ports.getArguments());
		return ret;
	}

	@Override
	public List<Parameter> getParameters() {
		// Parameters come only from mem_private, even when the core module supplies the extra
		// arguments.
		return mem_private.getAllParameters();
	}

	@Override
	public boolean canExpand() {
		return false;
	}
}
