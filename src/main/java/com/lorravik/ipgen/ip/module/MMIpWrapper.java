package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.BaseVerilogNode;
import com.lorravik.ipgen.verilog.base.IfDefNode;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.List;

/*
 * Chooses between the functional model and the RTL model via MEMOIR_FUNC_MODEL.
 * If defined, it uses the functional model, if not defined uses the RTL model. 
 * Generates a top module which takes the same interface as the IP RTL. 
 * Within that top module it instantiates the two models with `ifdef around them 
 * (one for the RTL and one for the functional model)
 */
public class MMIpWrapper extends BankLikeModule
{
	private final MMMemModule mem_private;
	private final MMIpModule  realModule;
	private final MMIpFuncModule funcModule;
	/**
	 * Defining this macro picks the functional model; leaving it undefined picks the RTL model.
	 */
	private static  String FUNC_WRAP="MEMOIR_FUNC_MODEL";

	public MMIpWrapper(String path, String prefix, IP ip, IpgenInput mgi, EmitType emitType,
			String externalCmdLine, MMIpModule realModule, MMIpFuncModule funcModule) {
		super(AbstractPortBus.PD.IpLike,path,prefix,ip,true,emitType);
		mem_private = new MMMemModule(path, prefix, ip, emitType, AbstractPortBus.PD.Invert, false);
		this.realModule    = realModule;
		this.funcModule=funcModule;
		for (PortCollection pc : mem_private.ports.portList) {
			// The wrapper exposes the stitchable generic ports of every private memory collection,
			// then removes the exposed copies from the private side so none are declared twice.
			ports.gports.copyAllStitchable(pc.gports);
			pc.gports.purgeExposed();
		}
		addHeaderComment(ModuleUtils.getIpHeaderComments(ip,mgi));
		addBlackBox("MEMOIR_BLACKBOX");
		IfDefNode ifdef = new IfDefNode(FUNC_WRAP);
		// Both instances go through the same wrapper ports, so the two models must offer the same
		// interface.
		ifdef.addAll(FuncModelStitch());
		IfDefNode.ElseDefNode elsedef = ifdef.elseNode();
		elsedef.addAll(RealModelStitch());
		add(ifdef);
		setTimeScale();
	}

	private List<BaseVerilogNode> RealModelStitch() {
		return Utils.asList(new BaseVerilogNode[]{
		new StitchNode(realModule,"ipreal")
		.add(realModule.getPassThruParameters(),false)
		.add(realModule.ports,ports)});
	}

	private List<BaseVerilogNode> FuncModelStitch() {
		return Utils.asList(new BaseVerilogNode[]{new StitchNode(funcModule,"ipfunc")
				.add(funcModule.ports,ports)
				});
	}


	@Override
	public List<Parameter> getParameters() {
		// The wrapper parameters match what the RTL model passes through, so the RTL instance can
		// be stitched one to one.
		return realModule.getPassThruParameters();
	}

	@Override
	public boolean canExpand() {
	    return false;
	}
}
