/*
 * Models a read/update memory port that has separate read and write enables, one shared address,
 * input and output data, and optional bit-write mask, valid and error outputs, all built from a
 * PortSpec. The constructor creates the optional signals only when the spec enables them. Stitch
 * binds this port to matching sub-wires of another ReadUpdatePort, and StitchNull ties both
 * enables low while leaving the rest unconnected. Unlike ReadPort, there are no pseudobank, bank,
 * clock or DWSN signals, and ramwrap specs do not suppress the error outputs.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;

import java.beans.ConstructorProperties;
import java.util.List;

public class ReadUpdatePort extends AbstractPortBus
		implements Addressible, ReadLikePort {
	
	/**
	 * Both enables are built in field initializers with width 1, so they exist for every spec.
	 */
	public final Argument ru_read = NewArg(1, ReadUpdatePortEnum.RU_READ);
	public final Argument ru_write = NewArg(1, ReadUpdatePortEnum.RU_WRITE);
	public final Argument ru_din;
	public final Argument ru_bw;
	public final Argument ru_addr;
	/**
	 * Not final so that setDoutPort can swap it.
	 */
	public Argument ru_dout;
	public final Argument ru_vld;
	public final Argument ru_serr;
	public final Argument ru_derr;
	public final Argument ru_padr;
	
	/**
	 * Every constant uses the same plain and packed name, so PD style does not change the
	 * generated names.
	 */
	enum ReadUpdatePortEnum implements AbstractPortBus.ArgInitIfc {
		RU_READ("ru_read","ru_read",Argument.ArgType.input, Argument.ControlType.ReadEn),
		RU_WRITE("ru_write","ru_write",Argument.ArgType.input, Argument.ControlType.WriteEn),
		RU_ADDR("ru_addr", "ru_addr", Argument.ArgType.input, Argument.AddressType.Address),
		RU_DIN("ru_din","ru_din",Argument.ArgType.input, Argument.DataType.din),
		RU_BW("ru_bw","ru_bw",Argument.ArgType.input, Argument.BitControlType.BWriteEn),
		RU_DOUT("ru_dout","ru_dout",Argument.ArgType.output, Argument.DataType.dout),
		RU_VLD("ru_vld","ru_vld",Argument.ArgType.output, Argument.DataType.rdvld),
		RU_SERR("ru_serr","ru_serr",Argument.ArgType.output, Argument.DataType.rdserr),
		RU_DERR("ru_derr","ru_derr",Argument.ArgType.output, Argument.DataType.rdderr),
		RU_PADR("ru_padr","ru_padr",Argument.ArgType.output, Argument.DataType.rdpadr);
		
		private final String name;
		private final String pkdName;
		private final Argument.IWireType portType;
		private final Argument.ArgType direction;
		
		public String getName(PD style) { return style.isPkdStyle() ? pkdName : name; }
		public Argument.IWireType getPortType(){return portType;}
		public Argument.ArgType getDefaultDirection() { return direction;	}

		/**
		 * The property order follows the parameter order dir, type, not the field order.
		 */
		@ConstructorProperties({"name", "pkdName", "direction", "portType"})
		ReadUpdatePortEnum(String name,String pname, Argument.ArgType dir, Argument.IWireType type) {
			this.name = name;
			this.pkdName = pname;
			this.portType = type;
			this.direction = dir;
		}
	}

	/**
	 * Address, din and dout are always created. The bit-write mask has DW bits, one per data bit,
	 * and numRUPorts is passed as the bus's port count.
	 */
	public ReadUpdatePort(String fname, int sub_suffix, PortSpec ps) {
		super(fname, ReadUpdatePort.getPortSuffix(ps, sub_suffix), ps, ps.numRUPorts());
		ru_addr = NewArg(ps.AW(), ReadUpdatePortEnum.RU_ADDR);
		ru_din  = NewArg(ps.DW(), ReadUpdatePortEnum.RU_DIN);
		ru_dout = NewArg(ps.DW(), ReadUpdatePortEnum.RU_DOUT);
		ru_bw   = ps.hasBitWritable() ? NewArg(ps.DW(), ReadUpdatePortEnum.RU_BW) : null;
		// hasAllPortsDeclared forces these outputs to exist even when the feature flag is off.
		ru_vld  = (ps.hasReadVld() || ps.hasAllPortsDeclared()) ? NewArg(1, ReadUpdatePortEnum.RU_VLD) : null;
		ru_serr = (ps.hasSErr() || ps.hasAllPortsDeclared())    ? NewArg(1, ReadUpdatePortEnum.RU_SERR) : null;
		ru_derr = (ps.hasDErr() || ps.hasAllPortsDeclared())    ? NewArg(1, ReadUpdatePortEnum.RU_DERR) : null;
		ru_padr = (ps.hasErrAddr() || ps.hasAllPortsDeclared()) ? NewArg(ps.PADRW(), ReadUpdatePortEnum.RU_PADR) : null;

	}

	
	@Override
	public StitchNode Stitch(StitchNode sn, AbstractPortBus oport,Integer socket,Integer stripe) {
		if (!(oport instanceof ReadUpdatePort))
			throw new RuntimeException("Cannot stitch ReadUpdatePort to " + oport.getClass());
		return Stitch(sn, (ReadUpdatePort) oport,socket,stripe);
	}

	/**
	 * Read, write, address, din and dout are always connected. Valid and error outputs are
	 * connected only when both specs enable them, each taking the other port's slice via
	 * getSubWire with its width, socket and stripe.
	 */
	public StitchNode Stitch(StitchNode sn, ReadUpdatePort port,Integer socket,Integer stripe) {
		CheckSanity(this, port);
		setStitched();
		sn.add(ru_read,  port.getSubWire(port.ru_read, 1,socket,stripe,this));
		sn.add(ru_write, port.getSubWire(port.ru_write, 1,socket,stripe,this));
		sn.add(ru_addr,  port.getSubWire(port.ru_addr, port.ps.AW(),socket,stripe,this));
		sn.add(ru_din,   port.getSubWire(port.ru_din, port.ps.DW(),socket,stripe,this));
		sn.add(ru_dout,  port.getSubWire(port.ru_dout, port.ps.DW(),socket,stripe,this));

		if (this.ps.hasReadVld()  && port.ps.hasReadVld())
			sn.add(ru_vld, port.getSubWire(port.ru_vld, 1,socket,stripe,this));
		if (this.ps.hasSErr()     && port.ps.hasSErr())
			sn.add(ru_serr, port.getSubWire(port.ru_serr, 1,socket,stripe,this));
		if (this.ps.hasDErr()     && port.ps.hasDErr())
			sn.add(ru_derr, port.getSubWire(port.ru_derr, 1,socket,stripe,this));
		if (this.ps.hasErrAddr()  && port.ps.hasErrAddr())
			sn.add(ru_padr, port.getSubWire(port.ru_padr, port.ps.PADRW(),socket,stripe,this));
		// When only this side has a bit-write mask, it is tied high across getTotalLen(DW) bits so
		// every bit stays writable. When only the other side has one, nothing is added.
		if (this.ps.hasBitWritable()) {
			if (port.ps.hasBitWritable())
				sn.add(ru_bw, port.getSubWire(port.ru_bw, port.ps.DW(),socket,stripe,this));
			else
				sn.add(ru_bw, new Wire.TieHigh(this.getTotalLen(this.ps.DW())));
		}
		return sn;
	}

	@Override
	public StitchNode StitchNull(StitchNode sn) {
		// Both enables are tied low so the port neither reads nor writes. Address and data get
		// null connections, and optional arguments are added only if they were created.
		setStitched();
		sn.add(ru_read,  new Wire.TieLow(getTotalLen(1)));
		sn.add(ru_write, new Wire.TieLow(getTotalLen(1)));
		sn.add(ru_addr, null);
		sn.add(ru_dout, null);
		sn.add(ru_din, null);
		if (ru_bw != null)
			sn.add(ru_bw, null);
		if (ru_vld != null)
			sn.add(ru_vld, null);
		if (ru_serr != null)
			sn.add(ru_serr, null);
		if (ru_derr != null)
			sn.add(ru_derr, null);
		if (ru_padr != null)
			sn.add(ru_padr, null);
		return sn;
	}

	@Override
	public List<Argument> getArguments() {
		// Passes all ten argument fields, including any left null.
		return Utils.asListNonNull(ru_read, ru_write, ru_addr, ru_din, ru_bw, ru_dout, ru_vld, ru_serr, ru_derr, ru_padr);
	}
	
	/**
	 * RU ports are numbered after all read, write and RW ports, with no IP-naming branch. For
	 * example, 1 read, 1 write and 2 RW ports give RU port 0 suffix index 4.
	 */
	public static String getPortSuffix(PortSpec ps, int i) {
		return ps.pd.getSuffix(ps.numReadPorts() + ps.numWritePorts() + ps.numRWPorts() + i);
	}

	@Override
	public Argument getAddrPort() {
		return ru_addr;
	}

	@Override
	public List<Argument> getControlPorts() {
		// Both enables control the port, matching multiControlled returning true. Only ru_read is
		// reported as an address control port.
		return Utils.asList(ru_read, ru_write);
	}

	@Override
	public List<Argument> getAddrControlPorts() {
		return Utils.asList(ru_read);
	}

	@Override
	public boolean multiControlled() {
		return true;
	}

	@Override
	public String getPortName() {
		return "Read/Update";
	}
	
	@Override
	public Argument getRenPort() {	return ru_read;	}

	@Override
	public Argument getDoutPort() {	return ru_dout; }
	
	@Override
	public Argument getSerrPort() {	return ru_serr;	}

	@Override
	public Argument getValidPort() { return ru_vld;	}

	@Override
	public Argument getPaddrPort() { return ru_padr; }

	@Override
	public Argument getDerrPort() { return ru_derr;	}

	@Override
	public void setDoutPort(Argument arg) {
		this.ru_dout = arg;
	}
	
	@Override
	public boolean isRangeBound(){
		return true;
	}

	/**
	 * This port type has no bank or row address, so both getters throw a RuntimeException instead
	 * of returning null.
	 */
	@Override
	public Argument getBankAddrPort() {
		throw new RuntimeException("Bank Address Not defined for this Port Type");
	}

	@Override
	public Argument getRowAddrPort() {
		throw new RuntimeException("Row Address Not defined for this Port Type");
	}

}
