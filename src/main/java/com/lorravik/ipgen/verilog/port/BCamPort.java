/*
 * Builds a search port whose key and data widths come from the hash settings in ps.aps. The
 * search, key, data-out, valid, match and mhe arguments are always present, and serr, derr and
 * padr are optional. getArguments feeds this set to Stitch, which runs CheckSanity and then
 * connects each argument to a slice of the same-typed argument of another BCamPort. StitchNull
 * only marks the port stitched and adds nothing.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Argument.AddressType;
import com.lorravik.ipgen.verilog.base.Argument.ArgType;
import com.lorravik.ipgen.verilog.base.Argument.ControlType;
import com.lorravik.ipgen.verilog.base.Argument.DataType;
import com.lorravik.ipgen.verilog.base.Argument.HashType;
import com.lorravik.ipgen.verilog.base.Argument.IWireType;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;

import java.beans.ConstructorProperties;
import java.util.List;

public class BCamPort extends AbstractPortBus  implements ReadLikePort {
	
	/**
	 * name and pkdName match in every entry, so the packing style does not change the base name;
	 * NewArg swaps directions when the spec is inverted.
	 */
	enum BCamPortEnum implements AbstractPortBus.ArgInitIfc {
		Search("search" , "search", ArgType.input, ControlType.SearchEn),
		KEY("sr_key" ,"sr_key", ArgType.input, AddressType.Address),
		DOUT("sr_dout" ,"sr_dout", ArgType.output, DataType.dout),
		VLD("sr_vld" ,"sr_vld", ArgType.output, DataType.rdvld),
		MATCH("sr_match" ,"sr_match", ArgType.output, DataType.rdmatch),
		MHE("sr_mhe" ,"sr_mhe", ArgType.output, HashType.multiHitError),
		SERR("sr_serr", "sr_serr", ArgType.output, DataType.rdserr),
		DERR("sr_derr", "sr_derr", ArgType.output, DataType.rdderr),
		PADR("sr_padr", "sr_padr", ArgType.output, DataType.rdpadr);
		private final String name, pkdName;
		private final ArgType direction;
		private final IWireType portType;
		@Override
		public String getName(PD pd) {return pd.isPkdStyle() ? pkdName : name; }
		@Override
		public IWireType getPortType() {return portType;}
		@Override
		public ArgType getDefaultDirection() {return direction;};
		@ConstructorProperties({"name", "pkdName","direction", "portType"})
		private BCamPortEnum(String name, String pkdName, ArgType direction, IWireType portType) {
			this.name = name;
			this.pkdName = pkdName;
			this.direction = direction;
			this.portType = portType;
		}
	};
	public final Argument search;
	public final Argument sr_key;
	public final Argument sr_dout;
	public final Argument sr_vld;
	public final Argument sr_match;
	public final Argument sr_mhe;
	public final Argument sr_serr;
	public final Argument sr_derr;
	public final Argument sr_padr;
	
	
	
	public BCamPort(final String prefix, final int index, final PortSpec ps) {
		// numWritePorts is the port count that widths are multiplied by in packed style.
		super(prefix, getPortSuffix(ps, index), ps, ps.numWritePorts());
		int keywidth = ps.aps.getHashKeyWidth();
		int datawidth = ps.aps.getHashDataWidth();
		search = NewArg(1, BCamPortEnum.Search);
		sr_key = NewArg(keywidth, BCamPortEnum.KEY);
		sr_dout = NewArg(datawidth, BCamPortEnum.DOUT);
		sr_vld = NewArg(1, BCamPortEnum.VLD);
		sr_match = NewArg(1, BCamPortEnum.MATCH);
		sr_mhe = NewArg(1, BCamPortEnum.MHE);
		// Each optional output is built when its flag or hasAllPortsDeclared is set, and is null
		// otherwise.
		sr_serr = !(ps.hasSErr()||(ps.hasAllPortsDeclared())) ? null : NewArg(1, BCamPortEnum.SERR);
		sr_derr = !(ps.hasDErr()||(ps.hasAllPortsDeclared())) ? null : NewArg(1, BCamPortEnum.DERR);
		sr_padr = !(ps.hasErrAddr()||(ps.hasAllPortsDeclared())) ? null : NewArg(ps.PADRW(), BCamPortEnum.PADR);
	}

	/*#-----------------------------------------------------------------------------------------------------------------------------*\
	||													Derived Behavior												|
	\*#-----------------------------------------------------------------------------------------------------------------------------*/
	@Override public List<Argument> getArguments() {
		return Utils.asListNonNull(search, sr_key, sr_dout, sr_vld, sr_match, sr_mhe, sr_serr, sr_derr, sr_padr );
	}
	
	/*#-----------------------------------------------------------------------------------------------------------------------------*\
	||													Stitch & helpers												|
	\*#-----------------------------------------------------------------------------------------------------------------------------*/

	@Override
	public StitchNode Stitch(final StitchNode sn, final AbstractPortBus port, final Integer iterationIdx, final Integer portIdx) {
		// Only another BCamPort is accepted; the typed overload below does the work.
		if (!(port instanceof BCamPort)) throw new RuntimeException("Cannot stitch HashUpdatePort to " + port.getClass());
		return Stitch(sn, (BCamPort)port, iterationIdx, portIdx);
	}
	public StitchNode Stitch(StitchNode sn, BCamPort port, Integer iterationIdx, Integer portIdx) {
		CheckSanity(this, port);
		setStitched();
		// The partner's argument is found by wire type, so getUniquePort throws if the partner has
		// two arguments of the same type.
		for(Argument a:getArguments()){
			Wire w = port.getUniquePort(a.getPortType());
			// The base width is the smaller of the two total widths, and getSubWire then scales it
			// by this port's instanceCount. E.g. a 16-bit key on one unpacked instance against the
			// 32-bit key of a 2-instance partner gives min 16; with portIdx null, iterationIdx set
			// and one partner port, the slice is lsubWire(iterationIdx, 16).
			sn.add(a, port.getSubWire(w, Math.min(w.size(), a.size()), iterationIdx, portIdx, this));
		}
		return sn;
	}
	@Override
	public StitchNode StitchNull(final StitchNode sn)
	{
		// Unlike AccessPort, no argument gets a tie-off or null entry here.
		setStitched();
		return sn;
	}
	
	
	@Override
	public Argument getAddrPort() { return sr_key; }	
	@Override
	public List<Argument> getControlPorts(){return Utils.asList(search);}
	@Override
	public boolean multiControlled() {return false;}
	@Override
	public String getPortName() {return "Search";}
	public static String getPortSuffix(final PortSpec ps, int i) {
		// Search ports are numbered after read, write and RW ports; e.g. 1 read port, 2 write
		// ports and 0 RW ports, with index 1, gives getSuffix(4).
		return ps.pd.getSuffix(ps.numReadPorts() + ps.numWritePorts() + ps.numRWPorts() + i);
	}
	@Override
	public boolean isRangeBound() {return false;}
	@Override
	public List<Argument> getAddrControlPorts() { return getControlPorts(); }
	@Override
	public Argument getRenPort() {return search;}
	@Override
	public Argument getDoutPort() {return sr_dout;}
	@Override
	public Argument getSerrPort() {return sr_serr;}
	@Override
	public Argument getDerrPort() {return sr_derr;}
	@Override
	public Argument getValidPort() {return sr_vld;}
	@Override
	public Argument getPaddrPort() {return sr_padr;}
	/**
	 * sr_dout is final, so replacing it is refused by throwing.
	 */
	@Override
	public void setDoutPort(Argument dout) {throw new RuntimeException("Not supported.");}
	@Override
	public Argument getBankAddrPort() {throw new RuntimeException("Bank Address Not defined for this Port Type");}
	@Override
	public Argument getRowAddrPort() {throw new RuntimeException("Row Address Not defined for this Port Type");}

	
}
