/*
 * Builds a core module whose own IP-side ports are joined by a private memory port set. The
 * constructor creates a memory module over the same IP and strips the generic ports from it and
 * from this module's common bus. When the bank config is experimental, it also creates a core
 * memory module over those memory ports. getParameters reads from whichever private module was
 * built for that mode, and getArguments lists this module's own ports followed by the private
 * memory ports. Emit flattens sub-modules unless the bank config sets no-flat, then collapses,
 * then hands off to the superclass.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.core.CoreMemModule;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.LinkedList;
import java.util.List;

/*
 * Stitched at top level when expanded
 * The generic ports of mem_private are purged
 */

public class MMIPCoreBase extends BankLikeModule
{
	protected final MMMemModule mem_private;
	protected final CoreMemModule core_mem_private;
	protected final IP ip;

	public MMIPCoreBase(String path, String prefix, IP ip, IpgenInput mgi, EmitType emitType,
			boolean keepDbgPort) {
		super(AbstractPortBus.PD.IpLike, path, prefix, ip, getPortSpec(ip, keepDbgPort), emitType);
		this.ip = ip;
		mem_private = new MMMemModule(path, prefix, ip, emitType, AbstractPortBus.PD.Invert, false);
		for (PortCollection pc : mem_private.ports.portList)
			pc.gports.purgeAll();
		mem_private.common.gports.purgeAll();
		ports.common.gports.purgeAll(); // private not expecting anything on non-mem ports
		// core_mem_private is non-null only in experimental mode; getParameters tests the same
		// flag before using it, so both checks must stay in step.
		if (ip.getBankConfig().isExperimental())
			core_mem_private = new CoreMemModule("tmp_",path, prefix, ip, emitType, AbstractPortBus.PD.Invert, false, mem_private.ports);
		else
			core_mem_private = null;
	}

	private static PortSpec getPortSpec(IP ip, boolean keepDbgPort) {
		PortSpec ret = new PortSpec(AbstractPortBus.PD.IpLike, ip, false, true, false, ip.getRtlcap().isPseudobank());
		// The debug port is dropped unless the caller asks to keep it; the SVA core passes true
		// and the other cores pass false.
		if (!keepDbgPort)
			ret = ret.disableDbgPort();
		return ret;
	}
	@Override
	public List<Parameter> getParameters() {
		if (ip.getBankConfig().isExperimental())
			return core_mem_private.getAllParameters();
		else
			return mem_private.getAllParameters();
	}

	@Override
	public final void Emit() {
		// Flattening is skipped when the bank config sets no-flat, but Collapse still runs before
		// the superclass writes the module.
		if (!ip.getBankConfig().isNoFlat())
			ExpandAll();
		Collapse();
		super.Emit();
	}

	@Override
	public final boolean canExpand() {
	    return false;
	}

	// Own arguments followed by the private memory ports
	@Override // ip_core
	public final List<Argument> getArguments() {
		List<Argument> ret = new LinkedList<>();
		ret.addAll(super.getArguments());
		ret.addAll(mem_private.ports.getArguments());
		return ret;
	}
}
