/*
 * Builds the functional core. It adds header comments, four tasks rendered from a StringTemplate
 * group, and an instance of the algorithm reference module connected port for port. Its parameters
 * are the reference module's own list, passed through unchanged to that instance. Generic
 * pass-through wires are added and driven on the common bus after the stitch. Emit only delegates
 * to the superclass, and the module is never expanded.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.AlgoSpec;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.STNode;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;

import java.util.List;

import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public class MMIpFuncCoreModule extends BankLikeModule
{
	private final MMAlgoRefModule  des;
	private final IP              ip;
	private static final String BITPADR = "BITPADR";
	private static final String BITVROW1 = "BITVROW1";
	private static final String NUMADDR  = "NUMADDR";

	private static final String task_get_raddr     = "task_get_raddr";
	private static final String task_show_all_laddr= "task_show_all_laddr";
	private static final String task_put_serr      = "task_put_serr";
	private static final String task_put_derr      = "task_put_derr";

	public MMIpFuncCoreModule(String path, String prefix, 
                              IP ip, IpgenInput mgi, 
                              EmitType emitType, 
                              String externalCmdLine) {
		super(AbstractPortBus.PD.IpLike,path, prefix+ "_core", ip,true,emitType,ip.getRtlcap().isPseudobank());
		des     = new MMAlgoRefModule(path,prefix,ip,emitType);
        this.ip = ip;
		addHeaderComment(ModuleUtils.getIpHeaderComments(ip,mgi));
		createPortTasks();
		StitchAlgoRefModule();
		ModuleUtils.addGenericPassThruWires(ip.getAlgoSpec().getRtlCap(),ports.common.gports);
		// The same common generic ports get the wires added first and then driven by this module.
		ModuleUtils.driveGenericPassThruWires(ip.getAlgoSpec().getRtlCap(),ports.common.gports,this);
	}

	private void createPortTasks() {
        AlgoSpec as = ip.getAlgoSpec();
        BankLike bank = ip.getTypeOne().getUniqueBank();
        // The template file is found relative to MMIpFuncModule's class and read as Cp1252. Both
        // delimiters are %, so template expressions are written %NAME%.
        STGroup stg = new STGroupFile(MMIpFuncModule.class.getResource("TaskCutFunc.stg"),"Cp1252" ,'%', '%');
        // Each task gets BITPADR from the algo spec's PADRW for this IP and BITVROW1 from
        // Utils.lg_nz of the unique bank's word count. The show-all task also gets the IP's total
        // words as NUMADDR.
        add(new STNode(stg.getInstanceOf(task_get_raddr).add(BITPADR, as.getPADRW(ip))
            .add(BITVROW1,Utils.lg_nz(bank.getWords()))));
        add(new STNode(stg.getInstanceOf(task_show_all_laddr).add(BITPADR, as.getPADRW(ip))
            .add(BITVROW1,Utils.lg_nz(bank.getWords())).add(NUMADDR,ip.getWords())));
        add(new STNode(stg.getInstanceOf(task_put_serr).add(BITPADR, as.getPADRW(ip))
            .add(BITVROW1,Utils.lg_nz(bank.getWords()))));
        add(new STNode(stg.getInstanceOf(task_put_derr).add(BITPADR, as.getPADRW(ip))
            .add(BITVROW1,Utils.lg_nz(bank.getWords()))));
	}

	private void StitchAlgoRefModule() {
		StitchNode sn = new StitchNode(des," algo_ref",true);
		sn.add(getParameters(),false);
		sn.add(des.ports,ports);
		add(sn);
	}

	@Override
	public List<Parameter> getParameters() {
		return des.params;
	}

	@Override
	public void Emit() {
		super.Emit();
	}

	@Override
	public boolean canExpand() {
	    return false;
	}

	@Override
	public void ObfuscateParams(){
		super.ObfuscateParams();
		des.ObfuscateParams();
	}
}
