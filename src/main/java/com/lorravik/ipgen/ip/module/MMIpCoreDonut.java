/*
 * Generates a core with the base core's ports and only register logic, all on the rising clock
 * edge. Each input except the clock is registered. Each output other than ready is driven from a
 * register loaded with zero. Ready is registered as the AND of the OR-reductions of all input
 * registers. Its parameter list is always empty.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Blocks;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.Reg;
import com.lorravik.ipgen.verilog.base.Wire;

import java.util.LinkedList;
import java.util.List;

public class MMIpCoreDonut extends MMIPCoreBase
{
	public MMIpCoreDonut(String path, String prefix, IP ip, IpgenInput mgi, EmitType emitType) {
		super(path, prefix + "_core_donut", ip, mgi, emitType, false);
		ModuleUtils.addGenericPassThruWires(ip.getAlgoSpec().getRtlCap(), ports.common.gports);
		MakeDonut();
	}
	private void MakeDonut() {
		// Take CLK
		// Instantiate REG ,Assign inputs,Create 1 bit or of all non-clk inputs
		// Now Ready : And all inputs
		Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(ports.common.clk);
		List<Wire> inputList = new LinkedList<>();
		// getArguments returns the base module's own ports followed by the private memory ports,
		// so memory-side inputs also take part in the ready AND.
		for (Argument arg : getArguments()) {
			if (arg == ports.common.clk) // REG snooping on clk is generally not a good idea
				continue;
			if (arg.getArgType() == Argument.ArgType.input) {
				Reg argReg = arg.newReg("reg");
				argReg.declare(this);
				aap.add(argReg.assignNonBlocking(arg));
				inputList.add(Ops.UOR(argReg));
			} else if (arg != ports.common.ready) { // Ready is driven separately below
				Reg argReg = arg.newReg("reg");
				argReg.declare(this);
				aap.add(argReg.assignNonBlocking(new Wire.Zero()));
				add(arg.assign(argReg));
			}
		}
		Reg readyReg = ports.common.ready.newReg("reg");
		readyReg.declare(this);
		// Ready lags the inputs by two edges: an input held at edge n is in its register at n and
		// reaches readyReg at n+1. If any input register holds all zeros, ready stays 0.
		aap.add(readyReg.assignNonBlocking(Ops.AND(inputList.toArray(new Wire[] {}))));
		add(ports.common.ready.assign(readyReg));
		add(aap);
	}


	@Override
	public List<Parameter> getParameters() {
		return new LinkedList<>();
	}
}
