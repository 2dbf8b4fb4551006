package com.lorravik.ipgen.verilog.port;

import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;

import java.util.LinkedList;
import java.util.List;

/**
 * Packed version of MemoryPorts: a common port, the packed ports, and an optional debug port.
 */
public class PackedMemoryPorts extends PackedPortCollection {


	public final CommonPort common;
	public final DebugPort dbgport;

	/**
	 * The declareDebugPort argument is for packed memories to an extra hack
	 * that allows us to tie together multiple memories and only have 1
	 * debug port -> The PackedBank expects the UID Packed Memories to have 
	 * the debug port, so this is also necessary for that scheme to work. 
	 */
	public PackedMemoryPorts(String prefix, PortSpec ps, boolean declareAllPorts, boolean declareDebugPort) {
		super(prefix, ps, declareAllPorts);
		common = new CommonPort(ps);
		// Both the spec and declareDebugPort must allow it; otherwise dbgport is null.
		dbgport = (ps.hasDbgPort() && declareDebugPort) ? new DebugPort(prefix, ps) : null;
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> ret = new LinkedList<Argument>();
		ret.addAll(common.getArguments());
		ret.addAll(super.getArguments());
		// Checks dbgport for null, not the spec, since declareDebugPort may have dropped it.
		if(dbgport != null) {
			ret.addAll(dbgport.getArguments());
		}		
		return ret;
	}	

	public StitchNode Stitch(StitchNode sn, MemoryPorts mports) {
		sn.add(common, mports.common);
		super.Stitch(sn, mports);
		// Checks this side's dbgport for null, not its spec, since declareDebugPort may have
		// dropped it.
		if(dbgport != null && mports.ps.hasDbgPort()){
			sn.add(dbgport, mports.dbgport);
		}
		return sn;
	}

	public StitchNode Stitch(StitchNode sn, PackedMemoryPorts mports) {
		sn.add(common, mports.common);
		super.Stitch(sn, mports);
		if(dbgport != null && mports.dbgport != null){
			sn.add(dbgport, mports.dbgport);
		}
		return sn;
	}

}
