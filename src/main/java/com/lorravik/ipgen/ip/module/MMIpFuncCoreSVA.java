/*
 * Builds the functional model's assertion module. All ports become inputs, and the general
 * interface checkers are emitted with null for the private memory ports. The parameter list is
 * always empty, so the checkers also receive an empty list. It is never expanded, and Emit only
 * delegates to the superclass.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.intf.InterfaceAssertChecker;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;

import java.util.LinkedList;
import java.util.List;

public class MMIpFuncCoreSVA extends BankLikeModule
{
	public MMIpFuncCoreSVA(String path, String prefix, IP ip, IpgenInput mgi, EmitType emitType) {
		super(AbstractPortBus.PD.IpLike,path,prefix + "_core_sva",ip,true,emitType,ip.getRtlcap().isPseudobank());
		ModuleUtils.addGenericPassThruWires(ip.getAlgoSpec().getRtlCap(),ports.common.gports);
		AllArgsAsInput();
		InterfaceAssertChecker.EmitCheckers(this, ps, ports, ip,null, getParameters());
	}

	@Override
	public List<Parameter> getParameters() {
		return new LinkedList<>(); // Empty SVA completely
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
	}
}
