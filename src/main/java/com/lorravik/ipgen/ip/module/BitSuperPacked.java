/*
 * Builds a wide bank by instantiating bspf copies of a narrower packed bank side by side. Each
 * copy reads and writes its own slice of the data, bit-write and dwsn buses, while clocks, resets,
 * enables, addresses and bank selects fan out unchanged. Per-copy read error bits are gathered
 * into one wire per read or read-write port and OR-reduced onto the outer rdserr. All copies'
 * debug ports are stitched together at the end. For ExternReal emission with fast init, top-level
 * read and write tasks forward to a matching task in each copy.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.BitSidePacked;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Task;
import com.lorravik.ipgen.verilog.base.VNode;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.DebugPort;

import java.util.LinkedList;
import java.util.List;

public class BitSuperPacked extends BankLikeModule {
	private static final String instName = "bsp";

	/**
	 * packedBank must be assigned before SuperPack runs, because SuperPack reads it for every
	 * instance and slice width.
	 */
	public BitSuperPacked(final String path, final String name, final BitSidePacked bank, final EmitType emitType, final BankLike packedBank) {
		super(AbstractPortBus.PD.IpLike, path, name, bank, false, emitType);
		this.packedBank = packedBank;
		addAll(SuperPack(bank.getBspf(), this));
		// Tasks are only generated when both conditions hold: ExternReal emission and a fast-init
		// bank config.
		if (emitType == EmitType.ExternReal && bank.getBankConfig().isFastInit()) {
			AddRWTasks(bank.getBspf());
		}
	}

	/**
	 * Each top-level task spans the full address and bit width. It calls the task named
	 * "bsp<i>_ReadTask" or "bsp<i>_WriteTask" in instance i with the shared address and slice i of
	 * the data, whose width is packedBank bits.
	 */
	private void AddRWTasks(final int bspf) {
		final Task.ReadTask readTask = new Task.ReadTask(getAW(), getBits());
		final Task.WriteTask writeTask = new Task.WriteTask(getAW(), getBits());
		for (int i = 0; i < bspf; ++i) {
			readTask.add(new Task.TaskStitch("bsp" + i + "_" + "ReadTask").add(readTask.addr).add(readTask.dout.lsubWire(i, this.packedBank.getBits())));
			writeTask.add(new Task.TaskStitch("bsp" + i + "_" + "WriteTask").add(writeTask.addr).add(writeTask.din.lsubWire(i, this.packedBank.getBits())).add(writeTask.bw.lsubWire(i, this.packedBank.getBits())));
		}
		add(readTask);
		add(writeTask);
	}

	@Override
	public boolean canExpand() {
		return true;
	}

	// One packed bank instance per slice; each instance drives its own bit slice of the data buses.
	private List<StitchNode> SuperPack(final int bspf, final VNode parent) {
		// One stitch node is created per slice, so bspf nodes are returned in slice order.
		final List<StitchNode> ret = new LinkedList<StitchNode>();
		final List<Utils.Pair<StitchNode, DebugPort>> dbgList = new LinkedList<Utils.Pair<StitchNode, DebugPort>>();
		// Null when the spec has no SErr. It is only indexed inside hasSErr branches.
		final List<Wire> serrList = InitSerr(bspf, parent, ports.ps);
		for (int i = 0; i < bspf; ++i) {
			// The packed bank module is requested each iteration and checked against this module's
			// port spec before any port is bound.
			final BaseMemoryModule packedBankModule = packedBank.getBankModule(emitType);
			CheckSanity(packedBankModule);
			final StitchNode sn = new StitchNode(packedBankModule, "bsp" + i).add(packedBankModule.ports.common, ports.common);
			for (int j = 0; j < ports.rports.length; ++j) {
				if (ports.rports[j].rd_clk != null) {
					sn.add(packedBankModule.ports.rports[j].rd_clk, ports.rports[j].rd_clk);
				}
				if (ports.rports[j].rd_rst != null) {
					sn.add(packedBankModule.ports.rports[j].rd_rst, ports.rports[j].rd_rst);
				}
				sn.add(packedBankModule.ports.rports[j].ren, ports.rports[j].ren);
				// The address is wired only when neither side has a pseudobank.
				if (!packedBankModule.ports.ps.hasPseudobank() && !ports.ps.hasPseudobank()) {
					sn.add(packedBankModule.ports.rports[j].addr, ports.rports[j].addr);
				}
				// Slice i of the outer dout, packedBank bits wide, is driven by instance i.
				sn.add(packedBankModule.ports.rports[j].dout, ports.rports[j].dout.lsubWire(Integer.valueOf(i), Integer.valueOf(packedBank.getBits())));
				if (ports.ps.hasBankAddress()) {
					sn.add(packedBankModule.ports.rports[j].bank, ports.rports[j].bank);
				}
				if (ports.ps.hasDWSN()) {
					// dwsn slices use the packed bank's MMDWSNW width instead of its bit width.
					sn.add(packedBankModule.ports.rports[j].dwsn, ports.rports[j].dwsn.lsubWire(Integer.valueOf(i), packedBank.getMMDWSNW()));
				}
				if (ports.ps.hasSErr()) {
					// Instance i drives bit i of the error wire for read port j.
					sn.add(packedBankModule.ports.rports[j].rdserr, serrList.get(j).get(i));
				}
			}
			for (int j = 0; j < ports.rwports.length; ++j) {
				sn.add(packedBankModule.ports.rwports[j].ren, ports.rwports[j].ren).add(packedBankModule.ports.rwports[j].wen, ports.rwports[j].wen).add(packedBankModule.ports.rwports[j].addr, ports.rwports[j].addr).add(packedBankModule.ports.rwports[j].dout, ports.rwports[j].dout.lsubWire(Integer.valueOf(i), Integer.valueOf(packedBank.getBits()))).add(packedBankModule.ports.rwports[j].din, ports.rwports[j].din.lsubWire(Integer.valueOf(i), Integer.valueOf(packedBank.getBits())));
				if (ports.ps.hasBitWritable()) {
					sn.add(packedBankModule.ports.rwports[j].bw, ports.rwports[j].bw.lsubWire(Integer.valueOf(i), Integer.valueOf(packedBank.getBits())));
				}
				if (ports.ps.hasBankAddress()) {
					sn.add(packedBankModule.ports.rwports[j].bank, ports.rwports[j].bank);
				}
				if (ports.ps.hasDWSN()) {
					sn.add(packedBankModule.ports.rwports[j].dwsn, ports.rwports[j].dwsn.lsubWire(Integer.valueOf(i), packedBank.getMMDWSNW()));
				}
				if (ports.ps.hasSErr()) {
					// Read-write error wires follow the read-port wires. With 2 read ports,
					// read-write port 0 uses wire index 2.
					sn.add(packedBankModule.ports.rwports[j].rdserr, serrList.get(ports.rports.length + j).get(i));
				}
			}
			for (int j = 0; j < ports.wports.length; ++j) {
				if (ports.wports[j].wr_clk != null) {
					sn.add(packedBankModule.ports.wports[j].wr_clk, ports.wports[j].wr_clk);
				}
				if (ports.wports[j].wr_rst != null) {
					sn.add(packedBankModule.ports.wports[j].wr_rst, ports.wports[j].wr_rst);
				}
				sn.add(packedBankModule.ports.wports[j].wen, ports.wports[j].wen).add(packedBankModule.ports.wports[j].addr, ports.wports[j].addr).add(packedBankModule.ports.wports[j].din, ports.wports[j].din.lsubWire(Integer.valueOf(i), Integer.valueOf(packedBank.getBits())));
				if (ports.ps.hasBitWritable()) {
					sn.add(packedBankModule.ports.wports[j].bw, ports.wports[j].bw.lsubWire(Integer.valueOf(i), Integer.valueOf(packedBank.getBits())));
				}
				if (ports.ps.hasBankAddress()) {
					sn.add(packedBankModule.ports.wports[j].bank, ports.wports[j].bank);
				}
				if (ports.ps.hasDWSN()) {
					sn.add(packedBankModule.ports.wports[j].dwsn, ports.wports[j].dwsn.lsubWire(Integer.valueOf(i), packedBank.getMMDWSNW()));
				}
			}
			for (int j = 0; j < ports.refrPorts.length; ++j) {
				sn.add(packedBankModule.ports.refrPorts[j].refresh, ports.refrPorts[j].refresh).add(packedBankModule.ports.refrPorts[j].bank, ports.refrPorts[j].bank);
			}
			// General ports are bound per instance using slice index i.
			sn.add(packedBankModule.ports.gports, ports.gports, Integer.valueOf(i));
			// Debug ports are collected here and stitched once after every instance exists.
			dbgList.add(Utils.Pair.of(sn, packedBankModule.ports.dbgport));
			ret.add(sn);
		}
		if (ps.hasSErr()) {
			for (int j = 0; j < ports.rports.length; ++j) {
				// The outer read error is the OR of all bspf slice bits, so any failing slice
				// raises it.
				parent.add(ports.rports[j].rdserr.assign(Ops.UOR(serrList.get(j))));
			}
			for (int j = 0; j < ports.rwports.length; ++j) {
				parent.add(ports.rwports[j].rdserr.assign(Ops.UOR(serrList.get(ports.rports.length + j))));
			}
		}
		if (ps.hasDbgPort()) {
			ports.dbgport.StitchMultiple(dbgList, this);
		}
		return ret;
	}

	/**
	 * Creates one bspf-wide wire per read port, then one per read-write port, and declares each in
	 * parent. This order is the one SuperPack indexes by.
	 */
	private List<Wire> InitSerr(final int bspf, final VNode parent, final PortSpec ps) {
		if (!ps.hasSErr()) {
			return null;
		}
		final List<Wire> ret = new LinkedList<Wire>();
		for (int i = 0; i < ps.numReadPorts() + ps.numRWPorts(); ++i) {
			final Wire serrArr = new Wire("serr_arr_" + i, Integer.valueOf(bspf));
			serrArr.declare(parent);
			ret.add(serrArr);
		}
		return ret;
	}

	/**
	 * Throws unless the packed module's spec passes PortPropNCountMathc against this module's
	 * spec, so that the per-port loops in SuperPack line up.
	 */
	private void CheckSanity(final BaseMemoryModule packedBankModule) {
		if (!packedBankModule.ps.PortPropNCountMathc(this.ps)) {
			throw new IpgenRuntimeException("PortSpec mismatch for bit packed.");
		}
	}

	/**
	 * Returns a new empty list on every call.
	 */
	@Override
	public List<Parameter> getParameters() {
		return new LinkedList<Parameter>();
	}

	/**
	 * The narrower bank that is replicated. Its bit width sets the width of every data slice.
	 */
	private final BankLike packedBank;
}
