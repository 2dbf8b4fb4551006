package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.BaseVerilogNode;
import com.lorravik.ipgen.verilog.base.IfDefNode;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.STNode;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.VLeafNode;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;

import java.util.LinkedList;
import java.util.List;

import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public class MMIpFuncModule extends BankLikeModule
{
	private final MMIpFuncCoreModule core;
	private final MMIpFuncCoreSVA    sva;

	private static final String T_TASK_READ     = "task_read";
	private static final String T_TASK_WRITE    = "task_write";
	private static final String T_TASK_DUMP_MEM = "task_dump_mem";
	private static final String T_TASK_INIT_MEM = "task_init_mem";

	private static final String A_DATA_WIDTH  = "DATA_WIDTH";
	private static final String A_ADDR_WIDTH  = "ADDR_WIDTH";
	private static final String A_NUM_WORDS   = "NUM_WORDS";

	public MMIpFuncModule(String path, String prefix, IP ip, IpgenInput mgi, EmitType emitType,
			String externalCmdLine) {
		super(AbstractPortBus.PD.IpLike,path,prefix,ip,true,emitType,ip.getRtlcap().isPseudobank());
		core   = new MMIpFuncCoreModule(path,prefix,ip,mgi,emitType,externalCmdLine);
		sva    = new MMIpFuncCoreSVA(path,prefix,ip,mgi,emitType);
		addHeaderComment(ModuleUtils.getIpHeaderComments(ip,mgi));
		addBlackBox("MEMOIR_BLACKBOX");
		AddCustomDipIfdef();
		createPortTasks(ip);
		StitchCoreModule();
		add(EmitSVA());
		setTimeScale();
	}

	// translate_off
	private StitchNode EmitSVA() {
		// The pre and post lines wrap the SVA instance in translate_off and translate_on comments,
		// so synthesis tools skip it while simulation still sees it.
		StitchNode sn = new StitchNode(sva,"sva",false)
		.add(sva.ports,ports)
		.addPreLine("//synopsys translate_off")
		.addPostLine("//synopsys translate_on");
		return sn;
	}

	private void createPortTasks(IP ip) {
		STGroup stg = new STGroupFile(MMIpFuncModule.class.getResource("TaskCutFunc.stg"),"Cp1252" ,'%', '%');
		// Read and write tasks are sized by the IP's data bits and address width, while dump and
		// init use the first type's word count.
		add(new STNode(stg.getInstanceOf(T_TASK_READ).add(A_DATA_WIDTH, 
				ip.getBits()).add(A_ADDR_WIDTH,ip.getAW())));
		add(new STNode(stg.getInstanceOf(T_TASK_WRITE).add(A_DATA_WIDTH, 
				ip.getBits()).add(A_ADDR_WIDTH,ip.getAW())));
		add(new STNode(stg.getInstanceOf(T_TASK_DUMP_MEM).add(A_NUM_WORDS, ip.getTypeOne().getWords())));
		add(new STNode(stg.getInstanceOf(T_TASK_INIT_MEM).add(A_NUM_WORDS, ip.getTypeOne().getWords())));
	}

	// Includes the customer DPI file inside an ifdef
	private void AddCustomDipIfdef() {
		String customDips = "CUSTOMER_DPIS";
		String customDipsFile = "customer_dpi.v";
		IfDefNode ifdef = new IfDefNode(customDips);
		// Expand returns a list holding only this node, so the include passes through prefixing
		// unchanged. ToString renders the line `include "customer_dpi.v".
		ifdef.add(new VLeafNode(BaseVerilogNode.VNType.Include) {
			@Override
			public List<BaseVerilogNode> Expand(String prefix) {
				return Utils.asListNonNull(new BaseVerilogNode[]{this});
			}
			@Override
			protected StringBuilder ToString() {
				return new StringBuilder().append("`include \"").append(customDipsFile).append("\"");
			}
		});
		add(ifdef);
	}

	private void StitchCoreModule() {
		StitchNode sn = new StitchNode(core,"core",true);
		sn.add(core.ports,ports);
		add(sn);
	}

	@Override
	public List<Parameter> getParameters() {
		return new LinkedList<>();
	}

	@Override
	public void Emit() {
		super.Emit();
		// The core and SVA modules are not expanded into this one, so each must be emitted on its
		// own here.
		core.Emit();
		sva.Emit();
	}

	@Override
	public boolean canExpand() {
	    return false;
	}

	@Override
	public void ObfuscateParams(){
		super.ObfuscateParams();
		core.ObfuscateParams();
	}
}
