/*
 * Defines an abstract bus of eighteen NAXI signals in command (creq), data (dreq) and response
 * (rreq) groups, each built in the constructor from an enum entry that fixes its name, wire type
 * and default direction. The id, address and data widths come from the algorithm parameter spec,
 * and the other widths are fixed. The same flip flag is passed to every argument, which is how the
 * master and slave subclasses differ. Stitching looks up each of this port's arguments by wire
 * type on the other port and connects a subwire whose width is the smaller of the two.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.AlgoParamSpec;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;

import java.beans.ConstructorProperties;
import java.util.List;

public abstract class NaxiBasePort extends AbstractPortBus{
	public final Argument creq_valid;
	public final Argument creq_type;
	public final Argument creq_attr;
	public final Argument creq_size;
	public final Argument creq_id;
	public final Argument creq_addr;
	public final Argument creq_rdstall;
	public final Argument creq_wrstall;
	public final Argument dreq_valid;
	public final Argument dreq_id;
	public final Argument dreq_data;
	public final Argument dreq_attr;
	public final Argument dreq_stall;
	public final Argument rreq_valid;
	public final Argument rreq_id;
	public final Argument rreq_data;
	public final Argument rreq_attr;
	public final Argument rreq_stall;

	/**
	 * Each entry carries a signal name and its default direction. getPortType resolves a NAXIType
	 * constant with that exact name, so a name with no matching constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	enum NaxiBasePortEnum implements AbstractPortBus.ArgInitIfc {
		creq_valid("creq_valid", Argument.ArgType.output),
		creq_type("creq_type", Argument.ArgType.output),
		creq_attr("creq_attr", Argument.ArgType.output),
		creq_size("creq_size", Argument.ArgType.output),
		creq_id("creq_id", Argument.ArgType.output),
		creq_addr("creq_addr",Argument.ArgType.output),
		creq_rdstall("creq_rdstall", Argument.ArgType.input),
		creq_wrstall("creq_wrstall", Argument.ArgType.input),
		dreq_valid("dreq_valid", Argument.ArgType.output),
		dreq_id("dreq_id", Argument.ArgType.output),
		dreq_data("dreq_data", Argument.ArgType.output),
		dreq_attr("dreq_attr", Argument.ArgType.output),
		dreq_stall("dreq_stall", Argument.ArgType.input),
		rreq_valid("rreq_valid", Argument.ArgType.input),
		rreq_id("rreq_id", Argument.ArgType.input),
		rreq_data("rreq_data", Argument.ArgType.input),
		rreq_attr("rreq_attr", Argument.ArgType.input),
		rreq_stall("rreq_stall", Argument.ArgType.output);
		
		private final String name;
		private final Argument.ArgType direction;
		@Override
		public String getName(AbstractPortBus.PD pd) {
			return name;
		}
		@Override
		public Argument.IWireType getPortType() {
			return Argument.NAXIType.valueOf(name);
		}
		@Override
		public Argument.ArgType getDefaultDirection() {
			return direction;
		}
		
		@ConstructorProperties({"name", "direction"})
		NaxiBasePortEnum(String name, Argument.ArgType direction){
			this.name = name;
			this.direction = direction;
		}
	}

	/**
	 * The type string handed to super is the suffix that ps.pd gives for index, so the index
	 * passed in decides which suffix this port carries.
	 */
	public NaxiBasePort(String prefix, int index, PortSpec ps, boolean flip, AlgoParamSpec aps) {
		
		// The index passed as the type is used by the stitcher in some places in order to know what naxi port to use, but the type does not really 
		// correspond to anything, so it is just a better place to put the index.
		super(prefix, ps.pd.getSuffix(index) +"", ps,ps.numDequeuePorts());
		// Only id, address and data widths are parameterised; valid, stall and attr signals are
		// fixed at 1 or 3 bits, and creq_size is 8 bits.
		int NXIDWIDTH = aps.getNaxiIdWidth();
		int NXADDRWIDTH = aps.getNaxiAddrWidth();
		int NXDATAWIDTH = aps.getNaxiDataWidth();
		creq_valid = NewArg(1, NaxiBasePortEnum.creq_valid, flip);
		creq_type  = NewArg(3, NaxiBasePortEnum.creq_type, flip);
		creq_attr  = NewArg(3, NaxiBasePortEnum.creq_attr, flip);
		creq_size  = NewArg(8, NaxiBasePortEnum.creq_size, flip);
		creq_id	   = NewArg(NXIDWIDTH, NaxiBasePortEnum.creq_id, flip);
		creq_addr  = NewArg(NXADDRWIDTH, NaxiBasePortEnum.creq_addr, flip);
		creq_rdstall = NewArg(1, NaxiBasePortEnum.creq_rdstall, flip);
		creq_wrstall = NewArg(1, NaxiBasePortEnum.creq_wrstall, flip);
		dreq_valid   = NewArg(1, NaxiBasePortEnum.dreq_valid, flip);
		dreq_id	     = NewArg(NXIDWIDTH, NaxiBasePortEnum.dreq_id, flip);
		dreq_data    = NewArg(NXDATAWIDTH, NaxiBasePortEnum.dreq_data, flip);
		dreq_attr    = NewArg(3, NaxiBasePortEnum.dreq_attr,flip);
		dreq_stall   = NewArg(1, NaxiBasePortEnum.dreq_stall, flip);
		rreq_valid   = NewArg(1, NaxiBasePortEnum.rreq_valid, flip);
		rreq_id      = NewArg(NXIDWIDTH, NaxiBasePortEnum.rreq_id, flip);
		rreq_data    = NewArg(NXDATAWIDTH, NaxiBasePortEnum.rreq_data, flip);
		rreq_attr    = NewArg(3, NaxiBasePortEnum.rreq_attr,flip);
		rreq_stall   = NewArg(1, NaxiBasePortEnum.rreq_stall, flip);
	}


	@Override
	public List<Argument> getArguments() {
		// This order is also the order in which Stitch walks and connects the arguments.
		return Utils.asListNonNull(creq_valid, creq_type, creq_attr, creq_size, creq_id, 
				creq_addr, creq_rdstall, creq_wrstall, dreq_valid, dreq_id, dreq_data, dreq_attr, dreq_stall,
				rreq_valid, rreq_id, rreq_data, rreq_attr, rreq_stall);
	}

	@Override
	public StitchNode Stitch(StitchNode sn, AbstractPortBus port,
			Integer iterationIdx, Integer portIdx) {
		// The generic overload accepts any bus but rejects anything that is not a NAXI port,
		// naming the offending class, before dispatching to the typed overload.
		if(!(port instanceof NaxiBasePort)){
			throw new RuntimeException("Cannot stitch NaxiPort to "+ port.getClass());
		}
		return this.Stitch(sn, (NaxiBasePort)port, iterationIdx, portIdx);
	}
	
	public StitchNode Stitch(StitchNode sn, NaxiBasePort port, Integer iterationIdx, Integer portIdx) {
		CheckSanity(this, port);
		// Marking the port stitched keeps TieUnusedPorts in PackedPortCollection, which calls
		// StitchNull only on ports whose isStitched is false, from tying it off.
		setStitched();

		for(Argument a : getArguments()){
			// The peer wire is found by this argument's NAXI type, not by its name. For example, a
			// 32-bit creq_addr facing a 40-bit peer wire gets a subwire of min(40, 32) = 32 bits.
			Wire w = port.getUniquePort(a.getPortType());
			sn.add(a,port.getSubWire(w,
					Math.min(w.size(), a.size()), iterationIdx,portIdx, this));
		}
		
		return sn;
	}
	@Override
	public StitchNode StitchNull(StitchNode sn) {
		// An unconnected NAXI port only has its stitched flag set; nothing is added to the node.
		setStitched();
		return sn;
	}

}
