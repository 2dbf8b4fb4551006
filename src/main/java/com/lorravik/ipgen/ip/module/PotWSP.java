/*
 * Spreads one logical bank over wspf instances of a packed bank module, choosing the instance by a
 * slice of the address. SuperPack builds one-hot enables per addressable port, delays them by
 * LATENCY, and builds per-instance output wires with muxes. It then stitches one instance per
 * slice, gating each enable with that instance's enable bit. For ExternReal with fast init, the
 * read and write tasks route by the same address split.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.data.WordSidePacked;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Blocks;
import com.lorravik.ipgen.verilog.base.Conditions;
import com.lorravik.ipgen.verilog.base.ForLoop;
import com.lorravik.ipgen.verilog.base.IfNode;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.Reg;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Task;
import com.lorravik.ipgen.verilog.base.VNode;
import com.lorravik.ipgen.verilog.base.VarArray;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.Addressible;
import com.lorravik.ipgen.verilog.port.DebugPort;
import com.lorravik.ipgen.verilog.port.ReadLikePort;
import com.lorravik.ipgen.verilog.port.ReadPort;

import java.util.LinkedList;
import java.util.List;

// This will super pack multiple banks
public class PotWSP extends BankLikeModule {

	/**
	 * Number of packed instances; each address selects exactly one of them.
	 */
	private final int wspf;
	/**
	 * Width of the instance-selector slice of the address, derived from wspf.
	 */
	private final int bitWspf;
	/**
	 * Supplies the module that every instance is stitched from.
	 */
	private final BankLike packedBank;

	//WSP generated instance names follow below format

	private static final String instName = "wsp";
	public PotWSP(String szPath, String szName, WordSidePacked wsp,
			EmitType emitType, 
			BankLike packedBank, IpgenInput mgi) {
		super(AbstractPortBus.PD.IpLike, szPath, szName, wsp, false, emitType);
		this.packedBank = packedBank;
		this.wspf = wsp.getWspf();
		this.bitWspf = Utils.lg_nz(wspf);
		// Instances must exist before the tasks, which call per-instance tasks by the same wsp<i>
		// names.
		addAll(SuperPack(mgi, this));
		if(emitType == EmitType.ExternReal && bank.getBankConfig().isFastInit()){
			AddRWTasks(wspf);
		}
	}

	/**
	 *  Create  rw tasks used for fast initialization. 
	 */
	private void AddRWTasks(int wspf) {
		// Address and data widths match the outer bank, so the routing tasks share one signature
		// for every instance.
		Task.ReadTask rt = new Task.ReadTask(getAW(), getBits());
		Task.WriteTask wt = new Task.WriteTask(getAW(), getBits());
		for (int i = 0; i < wspf; ++i) {
			// For selector value i, the call goes to instance i's task with only the remaining
			// address bits.
			IfNode condition = new IfNode(Conditions.EQ(getWSPPart(rt.addr), i));
			condition.add(new Task.TaskStitch(instName + i + "_" + "ReadTask")
					.add(getAddrPart(rt.addr))
					.add(rt.dout));
			rt.add(condition);
		}
		//add the rw task to the function
		add(rt);
		for (int i = 0; i < wspf; ++i) {
			IfNode condition = new IfNode(Conditions.EQ(getWSPPart(wt.addr), i));
			condition.add(new Task.TaskStitch(instName + i + "_" + "WriteTask")
					.add(getAddrPart(wt.addr))
					.add(wt.din)
					.add(wt.bw));
			wt.add(condition);
		}
		add(wt);
	}



	private List<StitchNode> SuperPack(IpgenInput mgi, VNode wsp) {
		// Build order matters: delayed enables need cenArray, and the output muxes need the
		// delayed enables.
		List<Reg> cenArray = InitAllCen();
		List<VarArray.RegArray> delayedCen = InitDelayedCen(cenArray);
		List<VarArray.WireArray> doutWires = InitDoutWires(delayedCen);
		List<VarArray.WireArray> serrWires = new LinkedList<VarArray.WireArray>();
		if (ports.ps.hasSErr())
			serrWires = InitSerrWires(delayedCen);

		List<StitchNode> ret = new LinkedList<StitchNode>();
		List<Utils.Pair<StitchNode, DebugPort>> dbgList = new LinkedList<Utils.Pair<StitchNode, DebugPort>>();

		for (int i = 0; i < wspf; i++) 
		{
			// CheckSanity throws IpgenRuntimeException if this module's port properties or counts
			// differ from this bank's PortSpec.
			BaseMemoryModule packedBankModule = packedBank.getBankModule(emitType);
			//sanity
			CheckSanity(packedBankModule);

			StitchNode sn = 
					new StitchNode(packedBankModule, instName + i)
					.add(packedBankModule.ports.common, ports.common);
			// idx walks read ports, then read-write, then write ports, indexing cenArray and
			// doutWires. Those lists must be built in the same port order. Example: 2 read, 1 rw,
			// 1 write uses idx 0,1 | 2 | 3.
			int idx = 0;
			for (int j = 0; j < ports.rports.length; j++) 
			{
				if (ports.rports[j].rd_clk != null)
					sn.add(packedBankModule.ports.rports[j].rd_clk, ports.rports[j].rd_clk);
				if (ports.rports[j].rd_rst != null)
					sn.add(packedBankModule.ports.rports[j].rd_rst, ports.rports[j].rd_rst);
				// Read enable reaches instance i only when its enable bit is set, so a single
				// instance responds to each access.
				sn.add(packedBankModule.ports.rports[j].ren, Ops.AND(ports.rports[j].ren, cenArray.get(idx).get(i)))
				.add(packedBankModule.ports.rports[j].addr, getAddrPart(ports.rports[j].addr))
				.add(packedBankModule.ports.rports[j].dout, doutWires.get(idx).get(i));
				if (ports.ps.hasBankAddress())
					sn.add(packedBankModule.ports.rports[j].bank, ports.rports[j].bank);
				if (ports.ps.hasDWSN())
					sn.add(packedBankModule.ports.rports[j].dwsn, ports.rports[j].dwsn);
				if (ports.ps.hasSErr())
					sn.add(packedBankModule.ports.rports[j].rdserr, serrWires.get(idx).get(i));
				idx++;
			}
			for (int j = 0; j < ports.rwports.length; j++) 
			{
				sn.add(packedBankModule.ports.rwports[j].ren, Ops.AND(ports.rwports[j].ren, cenArray.get(idx).get(i)))
				.add(packedBankModule.ports.rwports[j].wen, Ops.AND(ports.rwports[j].wen, cenArray.get(idx).get(i)))
				.add(packedBankModule.ports.rwports[j].addr, getAddrPart(ports.rwports[j].addr))
				.add(packedBankModule.ports.rwports[j].dout, doutWires.get(idx).get(i))
				.add(packedBankModule.ports.rwports[j].din, ports.rwports[j].din);
				if (ports.ps.hasBitWritable())
					sn.add(packedBankModule.ports.rwports[j].bw, ports.rwports[j].bw);
				if (ports.ps.hasBankAddress())
					sn.add(packedBankModule.ports.rwports[j].bank, ports.rwports[j].bank);
				if (ports.ps.hasDWSN())
					sn.add(packedBankModule.ports.rwports[j].dwsn, ports.rwports[j].dwsn);
				if (ports.ps.hasSErr())
					sn.add(packedBankModule.ports.rwports[j].rdserr, serrWires.get(idx).get(i));
				idx++;
			}
			for (int j = 0; j < ports.wports.length; j++) 
			{
				if (ports.wports[j].wr_clk != null)
					sn.add(packedBankModule.ports.wports[j].wr_clk, ports.wports[j].wr_clk);
				if (ports.wports[j].wr_rst != null)
					sn.add(packedBankModule.ports.wports[j].wr_rst, ports.wports[j].wr_rst);
				sn.add(packedBankModule.ports.wports[j].wen, Ops.AND(ports.wports[j].wen, cenArray.get(idx).get(i)))
				.add(packedBankModule.ports.wports[j].addr, getAddrPart(ports.wports[j].addr))
				.add(packedBankModule.ports.wports[j].din, ports.wports[j].din);
				if (ports.ps.hasBitWritable())
					sn.add(packedBankModule.ports.wports[j].bw, ports.wports[j].bw);
				if (ports.ps.hasBankAddress())
					sn.add(packedBankModule.ports.wports[j].bank, ports.wports[j].bank);
				if (ports.ps.hasDWSN())
					sn.add(packedBankModule.ports.wports[j].dwsn, ports.wports[j].dwsn);
				idx++;
			}
			for (int j = 0; j < ports.refrPorts.length; j++) 
			{
				// Refresh and bank lines pass to every instance without enable gating.
				sn.add(packedBankModule.ports.refrPorts[j].refresh, ports.refrPorts[j].refresh)
				.add(packedBankModule.ports.refrPorts[j].bank, ports.refrPorts[j].bank);
			}
			// Passing i lets the generic ports be stitched per instance.
			sn.add(packedBankModule.ports.gports, ports.gports, i);
			// Debug ports are collected per instance and stitched together after the loop, only
			// when the spec has a debug port.
			dbgList.add(Utils.Pair.of(sn, packedBankModule.ports.dbgport));
			ret.add(sn);
		}
		//get debug ports and stitch them.
		if(ps.hasDbgPort())
			ports.dbgport.StitchMultiple(dbgList, this);
		return ret;
	}

	/*
	 * Create WireArray Dout Word wires, ReadReg Dout Word wires and Always Comb to assign ReadReg_Dout to DoutWord Wires
	 */
	private List<VarArray.WireArray> InitDoutWires(List<VarArray.RegArray> delayedCen) {
		// Each read-like port gets a _reg driver copied onto its dout, a wspf-entry _wsp wire
		// array fed by the instances, and a loop in one always_comb. The loop picks the entry
		// whose delayed enable bit is 1, and the default is X when none is set.
		LinkedList<VarArray.WireArray> ret = new LinkedList<VarArray.WireArray>();
		List<ReadLikePort> portList = ports.getAllReadLikePorts();
		Blocks.AlwaysComb ac = new Blocks.AlwaysComb();
		ForLoop.ForVar var = new ForLoop.ForVar("i", ac);
		ForLoop f = new ForLoop(var).initzero().tillMax(wspf).increment();
		for (int i = 0; i < portList.size(); ++i) {
			Reg doutReg = new Reg(portList.get(i).getDoutPort().getName() + "_reg", DW).declare(this);
			add(portList.get(i).getDoutPort().assign(doutReg));
			ac.add(doutReg.assign(new Wire.TieX(DW)));
			VarArray.WireArray doutWires = new VarArray.WireArray(portList.get(i).getDoutPort().getName() + "_wsp", DW, wspf);
			doutWires.declare(this);
			// Reads stage LATENCY-1 so the mux follows the select from LATENCY edges back.
			// Example: LATENCY 2 reads stage 1, which holds the enable captured two clock edges
			// earlier; LATENCY 0 reads the single stage 0.
			IfNode ifNode = new IfNode(Conditions.EQ(delayedCen.get(i).get((LATENCY.intValue() > 0) ? (LATENCY.intValue() - 1) : 0).get(var), new Integer(1)));
			ifNode.add(doutReg.assign(doutWires.get(var)));
			f.add(ifNode);
			ret.add(doutWires);
		}
		ac.add(f);
		add(ac);
		return ret;
	}

	/**
	 * Same scheme as the dout muxes, for the one-bit serr outputs, using the same delayed-enable
	 * stage.
	 */
	private List<VarArray.WireArray> InitSerrWires(List<VarArray.RegArray> delayedCen) {
		LinkedList<VarArray.WireArray> ret = new LinkedList<VarArray.WireArray>();
		List<ReadLikePort> portList = ports.getAllReadLikePorts();
		Blocks.AlwaysComb ac = new Blocks.AlwaysComb();
		ForLoop.ForVar var = new ForLoop.ForVar("i", ac);
		ForLoop f = new ForLoop(var).initzero().tillMax(wspf).increment();
		for (int i = 0; i < portList.size(); ++i) {
			Reg serrReg = new Reg(portList.get(i).getSerrPort().getName() + "_reg", 1).declare(this);
			add(portList.get(i).getSerrPort().assign(serrReg));
			ac.add(serrReg.assign(new Wire.TieX(1)));
			VarArray.WireArray serrWires = new VarArray.WireArray(portList.get(i).getSerrPort().getName() + "_wsp", 1, wspf);
			serrWires.declare(this);
			IfNode ifNode = new IfNode(Conditions.EQ(delayedCen.get(i).get((LATENCY.intValue() > 0) ? (LATENCY.intValue() - 1) : 0).get(var), new Integer(1)));
			ifNode.add(serrReg.assign(serrWires.get(var)));
			f.add(ifNode);
			ret.add(serrWires);
		}
		ac.add(f);
		add(ac);
		return ret;
	}

	/**
	 * With separate clocks, the first ReadPort's rd_clk drives the delay registers; otherwise, or
	 * when no ReadPort exists, the common clock does.
	 */
	private Wire getClkSignal() {
		if(ports.ps.hasSepClk()){
			List<ReadLikePort> readPorts = ports.getAllReadLikePorts();
			for(ReadLikePort rlp : readPorts){
				if(rlp instanceof ReadPort){
					ReadPort rp = (ReadPort) rlp;
					return rp.rd_clk;
				}
			}
		}

		return ports.common.clk;
	}

	private List<VarArray.RegArray> InitDelayedCen(List<Reg> cenArray) {
		LinkedList<VarArray.RegArray> ret = new LinkedList<VarArray.RegArray>();
		List<ReadLikePort> portList = ports.getAllReadLikePorts();
		// Builds a LATENCY-stage shift of each read-like port's enable vector: stage 0 loads cen,
		// and each later stage loads the one before it on every edge.
		if (LATENCY.intValue() > 0) {
			Blocks.AlwaysAtPosedge atpe = new Blocks.AlwaysAtPosedge(getClkSignal());
			ForLoop.ForVar var = new ForLoop.ForVar("i", atpe);
			ForLoop f = new ForLoop(var).initzero().tillMax(LATENCY).increment();
			IfNode ifNode = new IfNode(Conditions.GT(var, 0));
			IfNode.ElseNode elseNode = ifNode.elseNode();

			for (int i = 0; i < portList.size(); ++i) {
				VarArray.RegArray delayedCen = new VarArray.RegArray("cen_late_" + i, wspf, LATENCY);
				delayedCen.declare(this);
				// The "-1" is appended to the loop variable's name, so the emitted index is i-1.
				ifNode.add(delayedCen.get(var).assignNonBlocking(delayedCen.get(var + "-1")));
				elseNode.add(delayedCen.get(var).assignNonBlocking(cenArray.get(i)));
				ret.add(delayedCen);
			}
			f.add(ifNode);
			atpe.add(f);
			add(atpe);
		}
		else {
			Blocks.AlwaysComb ac = new Blocks.AlwaysComb();
			for (int i = 0; i < portList.size(); ++i) {
				VarArray.RegArray delayedCen = new VarArray.RegArray("cen_late_" + i, wspf, 1);
				delayedCen.declare(this);
				// single-stage array: only entry 0 exists and is the one read back
				ac.add(delayedCen.get(0).assign(cenArray.get(i)));
				ret.add(delayedCen);
			}
			add(ac);
		}
		return ret;
	}

	/**
	 * Each addressable port gets a wspf-bit enable, cleared and then given one bit set where the
	 * address selector equals the loop index. Example: wspf 3, selector 2 gives binary 100. A
	 * selector value with no matching index leaves the enable all zero.
	 */
	private List<Reg> InitAllCen() {
		List<Reg> ret = new LinkedList<Reg>();
		List<Addressible> portList = ports.getAllAddressible();
		Blocks.AlwaysComb ac = new Blocks.AlwaysComb();
		ForLoop.ForVar var = new ForLoop.ForVar("i", ac);
		ForLoop f = new ForLoop(var).initzero().tillMax(wspf).increment();
		for (int i = 0; i < portList.size(); i++) {
			Reg cur = new Reg("cen_" + i, wspf).declare(this);
			ac.add(cur.assign(new Wire.TieLow(wspf)));
			IfNode ifnode = new IfNode(Conditions.EQ(getWSPPart(portList.get(i).getAddrPort()), var));
			ifnode.add(cur.get(var).assign(new Wire.TieHigh(1)));
			f.add(ifnode);
			ret.add(cur);
		}
		ac.add(f);
		add(ac);
		return ret;
	}

	/**
	 * For power-of-two factors the selector is the slice starting at bit 0; otherwise it is the
	 * top bitWspf bits of the address.
	 */
	private Wire getWSPPart(Wire addrWire) {
		if (Utils.isPowerOf2(wspf)) {
			return addrWire.subWire(bitWspf , 0);
		}
		else {
			return addrWire.subWire(addrWire.size(), addrWire.size() - bitWspf);
		}
	}

	/**
	 * Returns the complement of getWSPPart's slice, so selector and instance address never share
	 * bits.
	 */
	private Wire getAddrPart(Wire addrWire) {
		if (Utils.isPowerOf2(wspf)) {
			return addrWire.subWire(addrWire.size(), bitWspf);
		}
		else {
			return addrWire.subWire(addrWire.size() - bitWspf, 0);
		}
	}

	@Override
	public boolean canExpand() {
		return true;
	}

	/**
	 * Every instance is stitched port by port against this bank's PortSpec, so a mismatch stops
	 * generation here.
	 */
	private void CheckSanity(BaseMemoryModule mem) {
		if (!mem.ps.PortPropNCountMathc(ps))
			throw new IpgenRuntimeException("PortSpec mismatch for word packed.");
	}

	@Override
	public List<Parameter> getParameters() {
		// Always empty; this module emits no parameters of its own.
		return new LinkedList<Parameter>();
	}

}
