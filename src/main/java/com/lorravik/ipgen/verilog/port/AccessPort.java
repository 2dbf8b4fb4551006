/*
 * Builds an access port's arguments (read and write strobes, address, data in and out, and
 * optional vld, serr, derr and padr outputs) and connects them into a StitchNode. Widths are
 * scaled through AbstractPortBus. The constructor fixes which optional arguments exist, and
 * getArguments, Stitch and StitchNull all work from that set. Stitch checks widths, marks the port
 * stitched and slices each argument of the partner access port by instance and port index.
 * StitchNull ties the strobes low and leaves the rest unconnected.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Argument.AccessPortControlType;
import com.lorravik.ipgen.verilog.base.Argument.AddressType;
import com.lorravik.ipgen.verilog.base.Argument.ArgType;
import com.lorravik.ipgen.verilog.base.Argument.DataType;
import com.lorravik.ipgen.verilog.base.Argument.IWireType;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.base.Wire.TieLow;

import java.beans.ConstructorProperties;
import java.util.List;

public class AccessPort extends AbstractPortBus  implements ReadLikePort, WriteLikePort {

	/**
	 * Each entry gives an argument's base name, wire type and direction before inversion. name and
	 * pkdName are equal in every entry, so the packing style never changes the base name.
	 */
	enum AccessPortEnum implements AbstractPortBus.ArgInitIfc {
		AC_READ("ac_read" ,"ac_read", ArgType.input, AccessPortControlType.AccessRead),
		AC_WRITE("ac_write" ,"ac_write", ArgType.input, AccessPortControlType.AccessWrite),
		AC_ADDR("ac_addr" ,"ac_addr", ArgType.input, AddressType.Address),
		AC_DIN("ac_din" ,"ac_din", ArgType.input, DataType.din),
		AC_DOUT("ac_dout" ,"ac_dout", ArgType.output, DataType.dout),
		AC_VLD("ac_vld" ,"ac_vld", ArgType.output, DataType.acvld),
		AC_SERR("ac_serr" ,"ac_serr", ArgType.output, DataType.acserr),
		AC_DERR("ac_derr" ,"ac_derr", ArgType.output, DataType.acderr),
		AC_PADR("ac_padr" ,"ac_padr", ArgType.output, DataType.acpadr);
		private final String name, pkdName;
		private final ArgType direction;
		private final IWireType portType;
		@Override
		public String getName(PD pd) {return pd.isPkdStyle() ? pkdName : name; }
		@Override
		public IWireType getPortType() {return portType;}
		@Override
		public ArgType getDefaultDirection() {return direction;};
		@ConstructorProperties({"name", "pkdName" ,"direction", "portType"})
		private AccessPortEnum(String name, String pkdName, ArgType direction, IWireType portType) {
			this.name = name;
			this.pkdName = pkdName;
			this.direction = direction;
			this.portType = portType;
		}
	};

	/**
	 * Field initializers run after the AbstractPortBus constructor has set ps, instanceCount and
	 * numPorts, which NewArg reads. Each strobe is one bit per instance and port, e.g. 2 instances
	 * packed with 4 ports gives width 8.
	 */
	public final Argument ac_read = NewArg(1, AccessPortEnum.AC_READ);
	public final Argument ac_write = NewArg(1, AccessPortEnum.AC_WRITE);
	public final Argument ac_din;
	public final Argument ac_addr;
	/**
	 * Not final, so setDoutPort can replace it; the replacement is what getArguments, Stitch and
	 * StitchNull then use.
	 */
	public Argument ac_dout;
	public final Argument ac_vld;
	public final Argument ac_serr;
	public final Argument ac_derr;
	public final Argument ac_padr;

	public AccessPort(final String prefix, final int index, final PortSpec ps) {
		super(prefix, getPortSuffix(ps, index), ps, ps.numAccessPorts());
		ac_addr = NewArg(ps.AW(), AccessPortEnum.AC_ADDR);
		ac_din = NewArg(ps.DW(), AccessPortEnum.AC_DIN);
		ac_dout = NewArg(ps.DW(), AccessPortEnum.AC_DOUT);
		// Each optional output exists when its feature flag or hasAllPortsDeclared is set and
		// stays null otherwise, so callers of its getter must expect null.
		ac_vld = !(ps.hasReadVld() || (ps.hasAllPortsDeclared())) ? null : NewArg(1, AccessPortEnum.AC_VLD);
		ac_serr = !(ps.hasSErr() || (ps.hasAllPortsDeclared())) ? null : NewArg(1, AccessPortEnum.AC_SERR);
		ac_derr = !(ps.hasDErr() || (ps.hasAllPortsDeclared())) ? null : NewArg(1, AccessPortEnum.AC_DERR);
		ac_padr = !(ps.hasErrAddr() || (ps.hasAllPortsDeclared())) ? null : NewArg(ps.PADRW(), AccessPortEnum.AC_PADR);
	}
	
	/*#-----------------------------------------------------------------------------------------------------------------------------*\
	||													Derived Behavior												|
	\*#-----------------------------------------------------------------------------------------------------------------------------*/
	@Override public List<Argument> getArguments() {
		return Utils.asListNonNull(ac_read, ac_write, ac_addr, ac_din, ac_dout, ac_vld, ac_serr, ac_derr, ac_padr);
	}
	
	/*#-----------------------------------------------------------------------------------------------------------------------------*\
	||													Stitch & helpers												|
	\*#-----------------------------------------------------------------------------------------------------------------------------*/

	@Override
	public StitchNode Stitch(final StitchNode sn, final AbstractPortBus port, final Integer iterationIdx, final Integer portIdx) {
		// Dispatches to the typed overload, since that overload reads AccessPort fields directly;
		// any other port class is rejected.
		if (!(port instanceof AccessPort)) throw new RuntimeException("Cannot stitch AccessPort to " + port.getClass());
		return Stitch(sn, (AccessPort)port, iterationIdx, portIdx);
	}
	
	/**
	 * getSubWire runs on the partner and multiplies the base width by this port's instanceCount.
	 * When portIdx is given, it first cuts a slice of that width times the partner's
	 * instanceCount. E.g. DW 32, this port one instance, partner with 2 instances, portIdx 1,
	 * iterationIdx 0: lsubWire(1, 64) then lsubWire(0, 32).
	 */
	public StitchNode Stitch(final StitchNode sn, final AccessPort accessPort, final Integer iterationIdx, final Integer portIdx) {
		// Throws unless this port has one instance and one port, or both specs agree on AW, DW and
		// BRW.
		CheckSanity(this, accessPort);
		setStitched();
		sn.add(ac_read, accessPort.getSubWire(accessPort.ac_read, 1, iterationIdx, portIdx, this));
		sn.add(ac_write, accessPort.getSubWire(accessPort.ac_write, 1, iterationIdx, portIdx, this));
		sn.add(ac_addr, accessPort.getSubWire(accessPort.ac_addr, accessPort.ps.AW(), iterationIdx, portIdx, this));
		sn.add(ac_din, accessPort.getSubWire(accessPort.ac_din, accessPort.ps.DW(), iterationIdx, portIdx, this));
		sn.add(ac_dout, accessPort.getSubWire(accessPort.ac_dout, accessPort.ps.DW(), iterationIdx, portIdx, this));
		// Optional outputs are stitched only when both specs set the feature flag; an output
		// declared only through hasAllPortsDeclared gets no entry.
		if (ps.hasReadVld()&&(accessPort.ps.hasReadVld()))
			sn.add(ac_vld, accessPort.getSubWire(accessPort.ac_vld, 1, iterationIdx, portIdx, this));
		if (ps.hasSErr()&&(accessPort.ps.hasSErr()))
			sn.add(ac_serr, accessPort.getSubWire(accessPort.ac_serr, 1, iterationIdx, portIdx, this));
		if (ps.hasDErr()&&(accessPort.ps.hasDErr()))
			sn.add(ac_derr, accessPort.getSubWire(accessPort.ac_derr, 1, iterationIdx, portIdx, this));
		if (ps.hasErrAddr()&&(accessPort.ps.hasErrAddr()))
			sn.add(ac_padr, accessPort.getSubWire(accessPort.ac_padr, accessPort.ps.PADRW(), iterationIdx, portIdx, this));
		return sn;
	}
	
	/**
	 * Strobes are tied low at getTotalLen(1), the same width NewArg gave them; the other arguments
	 * are added with a null wire, and absent optional outputs are skipped.
	 */
	@Override public 
	StitchNode StitchNull(final StitchNode sn) 
	{
		setStitched();
		sn.add(ac_read, new TieLow(getTotalLen(1)));
		sn.add(ac_write, new TieLow(getTotalLen(1)));
		sn.add(ac_addr, null);
		sn.add(ac_dout, null);
		sn.add(ac_din, null);
		if (ac_vld!=null) sn.add(ac_vld, null);
		if (ac_serr!=null) sn.add(ac_serr, null);
		if (ac_derr!=null) sn.add(ac_derr, null);
		if (ac_padr!=null) sn.add(ac_padr, null);
		return sn;
	}
	

	public static String getPortSuffix(final PortSpec ps, final int i) {
		// Access ports are numbered after read, RW, write, RU, malloc and count ports. E.g. 2 read
		// ports, 1 write port and none of the others, with index 0, gives getSuffix(3): empty when
		// packed, "3" with IP naming.
		return ps.pd.getSuffix(ps.numReadPorts() + ps.numRWPorts() + ps.numWritePorts() + ps.numRUPorts() + ps.numMallocPorts() + ps.numCountPorts() + i);
	}

	@Override public Argument getAddrPort() {return ac_addr;}
	/**
	 * Both strobes control the address, so multiControlled is true and getAddrControlPorts returns
	 * the same pair.
	 */
	@Override public List<Argument> getControlPorts(){return Utils.asList(ac_read, ac_write);}
	@Override public boolean multiControlled() {return true;}
	@Override public String getPortName() {return "Access";}
	@Override public boolean isRangeBound() {return true;}
	@Override public List<Argument> getAddrControlPorts() {return getControlPorts();}
	@Override public Argument getRenPort() {return ac_read;}
	@Override public Argument getDoutPort() {return ac_dout;}
	@Override public Argument getSerrPort() {return ac_serr;}
	@Override public Argument getDerrPort() {return ac_derr;}
	@Override public Argument getValidPort() {return ac_vld;}
	@Override public Argument getPaddrPort() {return ac_padr;}
	@Override public void setDoutPort(Argument dout) {ac_dout = dout;}
	@Override public Wire getWenPort() {return ac_write;}
	@Override public Wire getDinPort() {return ac_din;}
	/**
	 * Only a flat address exists here; bank and row lookups throw.
	 */
	@Override public Argument getBankAddrPort() {throw new RuntimeException("Bank Address Not defined for this Port Type");}
	@Override public Argument getRowAddrPort() {throw new RuntimeException("Row Address Not defined for this Port Type");}
	
	
}
