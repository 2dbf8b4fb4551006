/*
 * Models one read-only memory port as a set of Verilog arguments whose presence and widths come
 * from a PortSpec. The constructor creates each optional signal only when the spec enables it and
 * leaves it null otherwise. Stitch binds this port's arguments to matching sub-wires of another
 * ReadPort, and StitchNull gives each argument a tie-off or no connection; both mark the port as
 * stitched. The accessors expose the arguments through ReadLikePort, so callers need not know the
 * field names.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;

import java.beans.ConstructorProperties;
import java.util.List;

public class ReadPort extends AbstractPortBus
		implements ReadLikePort {

	/**
	 * Built in a field initializer with width 1, so the read enable exists for every spec, unlike
	 * the conditional arguments set in the constructor.
	 */
	public final Argument ren = NewArg(1, ReadPortEnum.READ);
	public final Argument rd_clk;
	public final Argument rd_rst;
	public final Argument addr;
	public final Argument bank;
	public final Argument bank_addr;
	public final Argument row_addr;
	/**
	 * Not final because setDoutPort can replace it after construction.
	 */
	public Argument dout;

	// output of read
	public final Argument rvld;
	public final Argument rdserr;
	public final Argument rdderr;
	public final Argument rdpadr;
	public final Argument dwsn;
	
	/**
	 * Each constant carries a plain name and a packed-style name, and getName picks one by PD
	 * style; for example, ADDR yields "addr" or "rd_adr". The direction and wire type classify the
	 * signal for the arguments built from it.
	 */
	enum ReadPortEnum implements AbstractPortBus.ArgInitIfc {
		READ("read","read",Argument.ArgType.input, Argument.ControlType.ReadEn),
		READ_CLK("rd_clk","rd_clk",Argument.ArgType.input, Argument.CommonType.clk),
		READ_RST("rd_rst","rd_rst",Argument.ArgType.input, Argument.CommonType.reset),
		RDQ("rd_deq", "rd_deq", Argument.ArgType.input, Argument.MallocType.RdDQ),
		ADDR("addr", "rd_adr", Argument.ArgType.input, Argument.AddressType.Address),
		BANK("bank", "bank", Argument.ArgType.input, Argument.AddressType.BankAddr), 
		ROWADDR("row_addr", "rd_radr", Argument.ArgType.input, Argument.AddressType.RowAddr), 
		BANKADDR("bank_addr", "rd_badr", Argument.ArgType.input, Argument.AddressType.PseudoBankAddr), 
		DOUT("dout", "rd_dout", Argument.ArgType.output, Argument.DataType.dout),
		DWSN("dwsn", "rd_dwsn", Argument.ArgType.input, Argument.FunctionalType.DWSN),
		RDVLD("read_vld", "rd_vld", Argument.ArgType.output, Argument.DataType.rdvld),
		RDSERR("read_serr", "rd_serr", Argument.ArgType.output, Argument.DataType.rdserr),
		RDDERR("read_derr", "rd_derr", Argument.ArgType.output, Argument.DataType.rdderr),
		RDPADR("read_padr", "rd_padr", Argument.ArgType.output, Argument.DataType.rdpadr);
		
		private final String name;
		private final String pkdName;
		private final Argument.IWireType portType;
		private final Argument.ArgType direction;

		public String getName(PD style) { return style.isPkdStyle() ? pkdName : name; }
		public Argument.IWireType getPortType(){return portType;}
		public Argument.ArgType getDefaultDirection() { return direction;	}

		/**
		 * The listed property order (direction before portType) matches the parameter order dir,
		 * type, not the field declaration order.
		 */
		@ConstructorProperties({"name", "pkdName", "direction", "portType"})
		ReadPortEnum(String name,String pname, Argument.ArgType dir, Argument.IWireType type) {
			this.name = name;
			this.pkdName = pname;
			this.portType = type;
			this.direction = dir;
		}
	}

	/**
	 * The suffix comes from getPortSuffix, and numReadPorts is passed as this bus's port count.
	 * With a pseudobank spec, addr is null and row_addr (RowAW bits) plus bank_addr (PseudoBankAW
	 * bits) replace it. Without one, only addr (AW bits) exists.
	 */
	public ReadPort(String fname, int sub_suffix, PortSpec ps) {
		super(fname, ReadPort.getPortSuffix(ps, sub_suffix), ps, ps.numReadPorts());
		addr = ps.hasPseudobank()?null:NewArg(ps.AW(), ReadPortEnum.ADDR);
		dout = NewArg(ps.DW(), ReadPortEnum.DOUT);
		row_addr = ps.hasPseudobank()?NewArg(ps.RowAW(), ReadPortEnum.ROWADDR):null;
		bank_addr = ps.hasPseudobank()?NewArg(ps.PseudoBankAW(), ReadPortEnum.BANKADDR):null;
		rd_clk = ps.hasSepClk()?NewArg(1, ReadPortEnum.READ_CLK):null;
		rd_rst = ps.hasSepClk()?NewArg(1, ReadPortEnum.READ_RST):null;
		bank = ps.hasBankAddress() ? NewArg(ps.BankAW(), ReadPortEnum.BANK):null;
		dwsn = ps.hasDWSN() ? NewArg(ps.DWSNW(), ReadPortEnum.DWSN) : null;
		// hasAllPortsDeclared forces the valid and error outputs to exist even when their feature
		// is off, but a ramwrap spec nulls the three error outputs regardless of that flag.
		rvld = (ps.hasReadVld() || ps.hasAllPortsDeclared()) ? NewArg(1, ReadPortEnum.RDVLD) : null;
		rdserr = ps.rtlcap.isRamwrap() ? null : (ps.hasSErr() || ps.hasAllPortsDeclared()) ? NewArg(1, ReadPortEnum.RDSERR) : null;

		rdderr = ps.rtlcap.isRamwrap() ? null : (ps.hasDErr() || ps.hasAllPortsDeclared()) ? NewArg(1, ReadPortEnum.RDDERR) : null;

		rdpadr = ps.rtlcap.isRamwrap() ? null : (ps.hasErrAddr() || ps.hasAllPortsDeclared()) ? NewArg(ps.PADRW(), ReadPortEnum.RDPADR) : null;

	}

	@Override
	public List<Argument> getArguments() {
		// Passes all thirteen argument fields in one fixed order, including any the constructor
		// left null.
		return Utils.asListNonNull(ren, rd_clk, rd_rst, addr, row_addr, bank_addr, bank, dout, dwsn, rvld, rdserr, rdderr,rdpadr);
	}

	@Override
	public StitchNode Stitch(StitchNode sn, AbstractPortBus oport,Integer socket,Integer stripe) {
		if (!(oport instanceof ReadPort))
			throw new RuntimeException("Cannot stitch ReadPort to " + oport.getClass());
		return Stitch(sn, (ReadPort) oport,socket,stripe);
	}

	/**
	 * Each connection binds this side's argument to the slice of the other port returned by
	 * getSubWire. That slice uses the other spec's width plus the given socket and stripe. An
	 * optional signal is connected only when both specs enable its feature, so a signal present on
	 * just one side is left out. For example, rvld created only through hasAllPortsDeclared is not
	 * stitched unless both sides have hasReadVld.
	 */
	public StitchNode Stitch(StitchNode sn, ReadPort port,Integer socket,Integer stripe) {
		CheckSanity(this, port);
		setStitched();
		// The read enable and dout are connected unconditionally.
		sn.add(ren, port.getSubWire(port.ren, 1,socket,stripe,this));
		// If exactly one side uses a pseudobank, this check and the pseudobank block below both
		// fail, so no address signal at all is connected.
		if(!this.ps.hasPseudobank() && !port.ps.hasPseudobank())
			sn.add(addr, port.getSubWire(port.addr, port.ps.AW(),socket,stripe,this));
		sn.add(dout, port.getSubWire(port.dout, port.ps.DW(),socket,stripe,this));

		if(this.ps.hasPseudobank() && port.ps.hasPseudobank()) {
			sn.add(row_addr, port.getSubWire(port.row_addr, port.ps.RowAW(),socket,stripe,this));
			sn.add(bank_addr, port.getSubWire(port.bank_addr, port.ps.PseudoBankAW(),socket,stripe,this));
		}
		if(this.ps.hasSepClk() && port.ps.hasSepClk())
			sn.add(rd_clk, port.getSubWire(port.rd_clk, 1,socket,stripe,this));
		if(this.ps.hasSepClk() && port.ps.hasSepClk())
			sn.add(rd_rst, port.getSubWire(port.rd_rst, 1,socket,stripe,this));
		if(this.ps.hasBankAddress() && port.ps.hasBankAddress())
			sn.add(bank, port.getSubWire(port.bank, port.ps.BankAW(),socket,stripe,this));
		if(this.ps.hasDWSN() && port.ps.hasDWSN())
			sn.add(dwsn, port.getSubWire(port.dwsn, port.ps.DWSNW(),socket,stripe,this));
		if(this.ps.hasReadVld() && port.ps.hasReadVld()) 
			sn.add(rvld, port.getSubWire(port.rvld, 1,socket,stripe,this));
		// The ramwrap check looks at both sides, because the error outputs are null on any side
		// whose spec has ramwrap.
		if(this.ps.hasSErr() && port.ps.hasSErr() && !this.ps.rtlcap.isRamwrap() && !port.ps.rtlcap.isRamwrap())
			sn.add(rdserr, port.getSubWire(port.rdserr, 1,socket,stripe,this));


		if(this.ps.hasDErr() && port.ps.hasDErr() && !this.ps.rtlcap.isRamwrap() && !port.ps.rtlcap.isRamwrap())
			sn.add(rdderr, port.getSubWire(port.rdderr, 1,socket,stripe,this));
		if(this.ps.hasErrAddr() && port.ps.hasErrAddr() && !this.ps.rtlcap.isRamwrap() && !port.ps.rtlcap.isRamwrap())
			sn.add(rdpadr, port.getSubWire(port.rdpadr, port.ps.PADRW(),socket,stripe,this));
		return sn;
	}

	@Override
	public StitchNode StitchNull(StitchNode sn) {
		setStitched();
		sn.add(ren, new Wire.TieLow(getTotalLen(1))).add(addr, null).add(dout, null);
		if(ps.hasBankAddress()) 
			sn.add(bank, null);
		if(rvld!=null)
			sn.add(rvld, null);
		if(rdserr!=null)
			sn.add(rdserr, null);
		if(rdderr!=null)
			sn.add(rdderr, null);
		if(rdpadr!=null)
			sn.add(rdpadr, null);
		if(ps.hasDWSN())
			sn.add(dwsn, new Wire.TieHigh(dwsn.size()));
		return sn;
	}

	@Override
	public Argument getAddrPort() {
		return addr;
	}

	@Override
	public List<Argument> getControlPorts() {
		return Utils.asList(ren);
	}

	/**
	 * A single enable (ren) controls this port, which is also why getAddrControlPorts returns the
	 * same list.
	 */
	@Override
	public boolean multiControlled() {
		return false;
	}

	@Override
	public Argument getRenPort() {
		return ren;
	}

	@Override
	public Argument getDoutPort() {
		return dout;
	}

	@Override
	public String getPortName() {
		return "Read";
	}

	@Override
	public List<Argument> getAddrControlPorts() {
		return getControlPorts();
	}

	/**
	 * With IP naming the index is used as is. Otherwise read ports are numbered after all RW and
	 * write ports; for example, 2 RW and 1 write port give read port 0 suffix index 3.
	 */
	public static String getPortSuffix(PortSpec ps, int i) {
		if(ps.pd.isIpNaming())
			return ps.pd.getSuffix(i);
		return ps.pd.getSuffix(ps.numRWPorts() + ps.numWritePorts() + i);
	}

	@Override
	public Argument getSerrPort() {
		return rdserr;
	}

	@Override
	public Argument getValidPort() {
		return rvld;
	}

	@Override
	public Argument getPaddrPort() {
		return rdpadr;
	}

	@Override
	public Argument getDerrPort() {
		return rdderr;
	}

	/**
	 * Later calls to Stitch, StitchNull, getArguments and getDoutPort see the replacement
	 * argument.
	 */
	@Override
	public void setDoutPort(Argument arg) {
		this.dout =arg;
	}
	@Override
	public boolean isRangeBound(){
		return true;
	}

	@Override
	public Argument getBankAddrPort() {
		return bank_addr;
	}

	@Override
	public Argument getRowAddrPort() {
		return row_addr;

	}
}
