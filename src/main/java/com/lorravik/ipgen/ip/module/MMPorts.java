/*
 * Holds one port collection per port spec, plus one debug port per spec when the debug spec
 * enables them. It connects these to another MMPorts instance by index. Names get a prefix of
 * strFix plus t<n> whenever a prefix is requested or there is more than one spec. Stitching checks
 * that each pair of connected specs has matching widths.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.data.PortSpec.DebugPortSpec;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.VNode;
import com.lorravik.ipgen.verilog.base.Variable.VarDecl;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.CommonPort;
import com.lorravik.ipgen.verilog.port.DebugPort;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MMPorts {
	public final List<PortSpec> psList;
	public final List<PortCollection> portList;
	public final List<DebugPort> dbgports;

	public MMPorts(boolean prefix, String strFix, List<PortSpec> psList, DebugPortSpec dbgSpec) {
		this.psList = psList;
		portList = new LinkedList<>();
		dbgports = new LinkedList<>();
		// A prefix is forced with several specs so that names stay distinct; for example, strFix x
		// with two specs gives xt1 and xt2.
		if (psList.size() > 1)
			prefix = true;
		int typeId = 1;
		for (PortSpec ps : psList) {
			portList.add(new PortCollection(prefix ? strFix + "t" + typeId : "", ps));
			typeId += 1;
		}

		typeId = 1;
		// Every debug port is built from the same dbgSpec, one per port spec.
		if (dbgSpec.hasdbgPort) {
			for (PortSpec ps : psList) {
				dbgports.add(new DebugPort(prefix ? strFix + "t" + typeId : "", dbgSpec, false));
				typeId += 1;
			}
		}
	}


	public List<Argument> getArguments() {
		List<Argument> ret = new LinkedList<>();
		for (PortCollection ports : portList) {
			ret.addAll(ports.getArguments());
		}

		for (DebugPort dp : dbgports) {
			ret.addAll(dp.getArguments());
		}

		return ret;
	}

	/**
	 * A null startTypeIdx counts as 0. Own spec i is matched to spec startTypeIdx+i of m; for
	 * example, an offset of 2 maps i 0 to m's index 2.
	 */
	public StitchNode Stitch(StitchNode sn, MMPorts m, Integer iterIdx, Integer startTypeIdx) {
		for (int i = 0; i < psList.size(); i++) {
			CheckSanity(psList.get(i), m.psList.get((startTypeIdx == null ? 0 : startTypeIdx) + i));
			sn.add(portList.get(i), m.portList.get((startTypeIdx == null ? 0 : startTypeIdx) + i), iterIdx);
		}

		return sn;
	}

	public static void CheckSanity(PortSpec arg, PortSpec ps) {
		if (eq(arg.AW(), ps.AW()) && eq(arg.DW(), ps.DW()) && eq(arg.BRW(), ps.BRW()))
			return;
		else
			throw new IpgenRuntimeException("Sanity Check Failed.\narg " + arg.AW() + " " + arg.DW() + " " + arg.BRW()
					+ "\nps " + ps.AW() + " " + ps.DW() + " " + ps.BRW());
	}

	/**
	 * Null and zero count as equal, so null versus 0 is true, while null versus 4 is false.
	 */
	private static boolean eq(Number n1, Number n2) {
		if ((n1 == null || n1.intValue() == 0) && (n2 == null || n2.intValue() == 0))
			return true;
		if (n1 == null || n2 == null)
			return false;

		return n1.intValue() == n2.intValue();
	}

	public PortCollection getFirst() {
		if (portList.size() != 1)
			throw new IpgenRuntimeException("Cant get First. Have multiple ports.");
		else
			return portList.get(0);
	}

	public List<PortSpec> getPortSpecList() {
		return Collections.unmodifiableList(psList);
	}

	public List<VarDecl> declare() {
		List<VarDecl> ret = new LinkedList<>();
		for (Argument arg : getArguments()) {
			ret.add(arg.declare());
		}
		return ret;
	}

	public void Operate(VNode v, CommonPort c) {
		for (PortCollection p : portList) {
			p.gports.Operate(v, p, c);
		}
		// Common ports are operated after all collections, with no port collection passed.
		c.gports.Operate(v, null, c);
	}

	public void StitchMultiple(List<List<Pair<StitchNode, DebugPort>>> dbgList, VNode parent) {
		StitchMultiple(dbgList, parent, false, null);

	}

	public void StitchMultiple(List<List<Pair<StitchNode, DebugPort>>> dbgList, VNode parent,
			boolean flopout, Wire clk) {
		// Requires exactly one list of node and port pairs per debug port, matched by position.
		if (dbgports.size() != dbgList.size())
			throw new RuntimeException("Dbg Port count mismatch");
		for (int i = 0; i < dbgports.size(); i++)
			dbgports.get(i).StitchMultiple(dbgList.get(i), parent, flopout, clk);
	}
}
