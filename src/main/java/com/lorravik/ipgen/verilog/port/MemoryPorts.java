package com.lorravik.ipgen.verilog.port;

import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.module.MMPorts;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;

import java.util.LinkedList;
import java.util.List;

/**
 * Port collection for one memory: the common port, the inherited read/write/other ports, and a
 * debug port only when the PortSpec asks for one.
 */
public class MemoryPorts extends PortCollection {


	public final CommonPort common;
	public final DebugPort dbgport;
	public MemoryPorts(String prefix, PortSpec ps) {
		super(prefix, ps);
		common = new CommonPort(ps);
		// Null without a debug port; every later use checks hasDbgPort() or null first.
		dbgport = ps.hasDbgPort() ? new DebugPort(prefix, ps) : null;
	}


	@Override
	public List<Argument> getArguments() {
		// Order is fixed: common arguments first, then inherited ports, then debug, so the emitted
		// port list keeps that order.
		List<Argument> ret = new LinkedList<Argument>();
		ret.addAll(common.getArguments());
		ret.addAll(super.getArguments());
		if(ps.hasDbgPort()){
			ret.addAll(dbgport.getArguments());
		}		
		return ret;
	}	

	public StitchNode Stitch(StitchNode sn, MemoryPorts mports) {
		sn.add(common, mports.common);
		super.Stitch(sn, mports, (Integer)null);
		// Debug ports are joined only when both sides have one; if either lacks it, nothing is
		// joined.
		if(ps.hasDbgPort() && mports.ps.hasDbgPort()){
			sn.add(dbgport, mports.dbgport);
		}
		return sn;
	}



	/**
	 * This is not super clean, but the best alternative would be
	 * make both MemoryPorts and PackedMemoryPorts inherit from some common
	 * place... but if that was the case we wouldn't have PackedMemoryPorts in
	 * the first place, since packed port collection is a subclass of port
	 * collection. So for now, just keep this passthrough instead of having to
	 * generify everything above.
	 */
	public StitchNode Stitch(StitchNode sn, PackedMemoryPorts mports) {
		sn.add(common, mports.common);
		super.Stitch(sn, mports, (Integer)null);
		if(ps.hasDbgPort() && mports.dbgport != null){
			sn.add(dbgport, mports.dbgport);
		}
		return sn;
	}

	/**
	 * Returns getAllAddressible() with the debug port added at the end when it exists.
	 */
	public List<Addressible> getAllAddressibleWithDbg() {
		List<Addressible> ret = getAllAddressible();
		if (dbgport != null) {
			ret.add(dbgport);
		}
		return ret;
	}

	/**
	 * mergeAll configs go to the common port's generic ports; every other op goes to this
	 * collection's own generic ports.
	 */
	public void Inject(List<GenericPorts.GenericPortConfig> portConfigs) {
		for (GenericPorts.GenericPortConfig cfg : portConfigs) {
			if (cfg.getOp() == GenericPorts.GenericStitcherOps.mergeAll) {
				common.gports.Inject(cfg);
			} else {
				gports.Inject(cfg);
			}
		}


	}

	public StitchNode Stitch(StitchNode sn, MMPorts m, Integer iterIdx, Integer startTypeIdx) {
		// A null startTypeIdx means the first port type of m; the same index picks both the spec
		// that is checked and the port that is joined.
		MMPorts.CheckSanity(ps, m.psList.get(startTypeIdx == null ? 0 :  startTypeIdx));
		sn.add(this, m.portList.get(startTypeIdx == null ? 0 :  startTypeIdx), iterIdx);
		return sn;
	}



}
