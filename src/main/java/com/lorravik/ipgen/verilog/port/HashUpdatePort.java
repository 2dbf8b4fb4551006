/*
 * Models a hash-table update port made of update, key, data-in and delete inputs plus a
 * backpressure output; the key and data widths come from the hash settings of the port spec. It
 * acts as a write-like port, with update as the write enable, the key as the address and up_din as
 * the data input. Stitch connects it only to another HashUpdatePort, matching arguments by port
 * type and trimming each connection to the narrower width.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;

import java.beans.ConstructorProperties;
import java.util.List;

public class HashUpdatePort extends AbstractPortBus implements WriteLikePort{
	public final Argument update;
	public final Argument up_key;
	public final Argument up_din;
	public final Argument up_del;
	public final Argument up_bp;

	/**
	 * Every entry uses the same plain and packed name, so getName returns the same string in
	 * either style.
	 */
	enum HUPortEnum implements AbstractPortBus.ArgInitIfc{
		Update("update",					"update",				Argument.ArgType.input,		Argument.ControlType.HUEn),
		KEY(   "up_key",	"up_key",				Argument.ArgType.input,		Argument.AddressType.Address),
		DIN(   "up_din",				"up_din",				Argument.ArgType.input,		Argument.DataType.din),
		DEL(   "up_del",				"up_del",				Argument.ArgType.input,		Argument.FunctionalType.Delete),
		BP(    "up_bp",				"up_bp",				Argument.ArgType.output,		Argument.HashType.backpressure);

		private final String name;
		private final String pkdName;
		private final Argument.ArgType direction;
		private final Argument.IWireType portType;

		@Override
		public String getName(AbstractPortBus.PD pd) {
			return pd.isPkdStyle() ? pkdName : name;
		}

		@ConstructorProperties({"name", "pkdName", "direction", "portType"})
		HUPortEnum(final String name, final String pkdName, final Argument.ArgType direction, final Argument.IWireType portType) {

			this.name = name;
			this.pkdName = pkdName;
			this.direction = direction;
			this.portType = portType;
		}

		@Override
		public Argument.IWireType getPortType() {
			return portType;
		}

		@Override
		public Argument.ArgType getDefaultDirection() {
			return direction;
		}
	}

	public HashUpdatePort(String prefix, int index, PortSpec ps) {
		super(prefix,
				getPortSuffix(ps,index),
				ps,
				ps.numWritePorts());
		// Only the key and data widths vary; update, delete and backpressure are one bit each.
		final int keywidth = ps.aps.getHashKeyWidth();
		final int datawidth = ps.aps.getHashDataWidth();
		update = NewArg(1,HUPortEnum.Update);
		up_key = NewArg(keywidth, HUPortEnum.KEY);
		up_din = NewArg(datawidth, HUPortEnum.DIN);
		up_del = NewArg(1, HUPortEnum.DEL);
		up_bp  = NewArg(1, HUPortEnum.BP);
	}


	@Override
	public List<Argument> getArguments() {
		return Utils.asListNonNull(update,up_key,up_din,up_del,up_bp);
	}

	@Override
	public StitchNode Stitch(StitchNode sn, AbstractPortBus port, Integer iterationIdx, Integer portIdx) {
		// Any other port type throws instead of being stitched.
		if (port instanceof HashUpdatePort){
			return Stitch(sn, (HashUpdatePort)port, iterationIdx,portIdx);
		} else {
			throw new RuntimeException("Cannot stitch HashUpdatePort to " + port.getClass());
		}
	}

	public StitchNode Stitch(StitchNode sn, HashUpdatePort port, Integer iterationIdx, Integer portIdx) {
		CheckSanity(this,port);
		this.setStitched();
		// For each argument, takes the other port's wire of the same port type and cuts it to the
		// narrower width before slicing by iteration and port index. For example, an 8-bit key
		// here against a 10-bit key there uses 8 bits.
		for(Argument a : this.getArguments()){
			Wire w = port.getUniquePort(a.getPortType());
			sn.add(a, port.getSubWire(w, Math.min(w.size(), a.size()), iterationIdx,portIdx,this));
		}
		return sn;
	}

	@Override
	public String getPortName() {
		return "HashUpdate";
	}

	@Override
	public StitchNode StitchNull(StitchNode sn){
		setStitched();
		return sn;
	}

	/**
	 * Numbers hash update ports after all read, write, read-write and BCAM ports. With 2, 1, 0 and
	 * 1 of those, index 0 gets suffix position 4.
	 */
	public static String getPortSuffix(PortSpec ps, int i) {
		return ps.pd.getSuffix(ps.numReadPorts()+ps.numWritePorts()+ps.numRWPorts()+ps.numBcamPorts()+i);
	}

	@Override
	public List<Argument> getControlPorts() {
		return Utils.asList(update);
	}

	/**
	 * The single update strobe controls the whole port.
	 */
	@Override
	public boolean multiControlled() {
		return false;
	}

	@Override
	public List<Argument> getAddrControlPorts() {
		return getControlPorts();
	}

	@Override
	public Wire getWenPort() {
		return update;
	}

	@Override
	public Argument getAddrPort() {
		return up_key;
	}

	@Override
	public Wire getDinPort() {
		return up_din;
	}

	/**
	 * The port is addressed by key, so it has no range bound, and the bank and row address getters
	 * below throw.
	 */
	@Override
	public boolean isRangeBound() {
		return false;
	}

	@Override
	public Argument getBankAddrPort() {
		throw new RuntimeException("Bank Address Not defined for this Port Type");
	}

	@Override
	public Argument getRowAddrPort() {
		throw new RuntimeException("Row Address Not defined for this Port Type");
	}
}
