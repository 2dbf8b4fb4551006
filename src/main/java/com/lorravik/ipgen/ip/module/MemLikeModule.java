/*
 * Base for memory-like Verilog modules that own memory ports built from one or more PortSpecs,
 * plus a shared CommonPort. getArguments lists the memory-port arguments first and the common-port
 * arguments after them. Subclasses supply the full parameter list.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Module;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.CommonPort;

import java.util.LinkedList;
import java.util.List;

public abstract class MemLikeModule extends Module {

	public final MMPorts ports;

	public final CommonPort common;


	public MemLikeModule(boolean bParametrize, String szParameterPrefix, String szPath, String szName,
			List<PortSpec> ps, PortSpec.DebugPortSpec dps) {
		super(szPath, szName);
		ports = new MMPorts(bParametrize, szParameterPrefix, ps, dps);
		if(ps.size() > 1)
			bParametrize = true;
		common = new CommonPort();
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> ret = new LinkedList<Argument>();
		ret.addAll(ports.getArguments());

		ret.addAll(common.getArguments());
		return ret;
	}
	
	public MemLikeModule(String szPath, String szName, AbstractPortBus.PD pd, BankLike da) {
		// Builds a single non-parametrized PortSpec list with no parameter prefix, and derives the
		// debug spec's first flag by negating pd.isInverted().
		this(false, "", szPath, szName,  Utils.asListNonNull(new PortSpec(pd, da, true, false, false, false)), new PortSpec.DebugPortSpec(!pd.isInverted(), da, false));
	}

	public abstract List<Parameter> getAllParameters();

	public boolean hasDbgPort() {
		// True when the port set built at least one debug port entry.
		return ports.dbgports.isEmpty() == false;
	}
}
