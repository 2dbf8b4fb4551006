/*
 * Builds the real core by creating the design module and wiring it into this core, with the layout
 * chosen by the bank config's experimental flag. In experimental mode a core memory module is
 * built over the private memory ports. The private core memory ports are then declared here, and
 * both the core memory and the design are stitched to them. Otherwise the design is stitched
 * straight to the private memory ports. Either way, the design's own ports map onto this core's
 * ports.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.estimator.algo.AlgoBase;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.ipgen.ip.core.CoreMemModule;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Blocks;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Reg;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;

/*
 * Stitched at top level when expanded
 */

public class MMIpCoreModule extends MMIPCoreBase
{
	protected final MMDesignModule des;
	protected final CoreMemModule core_mem; // Actual module here

	public MMIpCoreModule(String path, String prefix, IP ip, IpgenInput mgi, EmitType emitType) {
		super(path, prefix + "_core", ip, mgi, emitType, false);
		des = new MMDesignModule(path, prefix, ip, emitType);
		if (ip.getBankConfig().isExperimental()) {
			// Built with an empty prefix and PD.Mem, unlike the base class's copy, which uses the
			// tmp_ prefix and PD.Invert.
			core_mem = new CoreMemModule("", path, prefix, ip, emitType, AbstractPortBus.PD.Mem, false, mem_private.ports);
			// Declaring the private core memory ports inside this module gives both stitch nodes
			// below the signals they connect through.
			addAll(core_mem_private.ports.declare());
			StitchCoreMemModule(); // Stitches core_mem_private with core_mem
			StitchDesignWithCoreMem();
		}
		else {
			core_mem = null;
			StitchDesignModule();
		}
	}

	// Currently unused
	private void AddWaterMark() {
		Reg H2O = new Reg("H2O_MEMOIR_" + MemoirMacro.getMemoryType(AlgoBase.getAlgoProps(ip.getAlgo()))+"_" + ip.getRtlAlgo().toUpperCase()).declare(this);
		add(new Blocks.AlwaysAtPosedge(ports.common.clk).add(H2O.assignNonBlocking(Ops.NOT(ports.common.rst))));
		Wire ready = ports.common.ready.declare(this);
		Argument ready_new =  ports.common.ready.newArg("_all");
		ports.common.setReady(ready_new);
		add(ready_new.assign(Ops.AND(H2O,ready)));
	}

	// <des .. des.wrk=<cmem.wrk>
	private void StitchDesignWithCoreMem() {
		// Parameters come from core_mem_private, which is non-null here because this method is
		// only called in experimental mode.
		StitchNode sn = new StitchNode(des,"des",true)
		.add(core_mem_private.getAllParameters(),false)
		.add(des.ports,ports)
		.add(des.core_mem_private.ports,core_mem_private.ports,null,null)
		;
		 add(sn);
	}

	private void StitchCoreMemModule() {
		StitchNode sn = new StitchNode(core_mem,"cmem",true)
		.add(core_mem.common,ports.common)
		.add(core_mem.ports,core_mem_private.ports,null,null)
		;
		add(sn);
	}

	private void StitchDesignModule() {
		StitchNode sn = new StitchNode(des,"des",true)
		.add(mem_private.getAllParameters(),false)
		.add(des.ports,ports)
		.add(des.mem_private.ports,mem_private.ports,null,null)
		;
		add(sn);
	}
	@Override
	public final void ObfuscateParams() {
		super.ObfuscateParams();
		des.ObfuscateParams();
	}
}
