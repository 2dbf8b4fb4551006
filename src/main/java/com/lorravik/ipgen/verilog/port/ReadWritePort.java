/*
 * Models one memory read/write port as a set of Verilog arguments and wires it to other ports. The
 * constructor builds each signal with NewArg and leaves an optional signal null when the PortSpec
 * lacks that feature. getArguments then skips those nulls. The Stitch overloads pair this port's
 * arguments with sub-wires taken from a read-write, read-only or write-only peer. StitchNull ties
 * the controls inactive, and StitchReverse drives a read port and a write port from this one. Each
 * stitch path runs CheckSanity, then setStitched on whichever ports receive connections.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;

import java.beans.ConstructorProperties;
import java.util.List;

/**
 * Implements both the read-like and write-like interfaces, so one instance answers the read-side
 * getters (ren, dout, error outputs) and the write-side getters (wen, din).
 */
public class ReadWritePort extends AbstractPortBus implements ReadLikePort, WriteLikePort {
	public final Argument ren;
	public final Argument wen;
	/**
	 * Null when the spec uses a pseudobank, because row_addr and bank_addr then replace the flat
	 * address.
	 */
	public final Argument addr;
	/**
	 * Per-bit write enable, DW bits wide, present only for bit-writable specs.
	 */
	public final Argument bw;
	public final Argument din;
	public final Argument bank;
	public final Argument bank_addr;
	public final Argument row_addr;
	/**
	 * Not final because setDoutPort can replace it after construction.
	 */
	public Argument dout;
	public final Argument dwsn;
	public final Argument rvld;
	public final Argument rdserr;
	public final Argument rdderr;
	public final Argument rdpadr;
	
	/**
	 * Each constant carries a plain name, a packed-style name, a default direction and a wire
	 * type, which NewArg uses to create the argument.
	 */
	static enum RWPortEnum implements ArgInitIfc {
		READ("read", "rw_read", Argument.ArgType.input, Argument.ControlType.ReadEn),
		WRITE("write", "rw_write", Argument.ArgType.input, Argument.ControlType.WriteEn),
		ADDR("addr", "rw_addr", Argument.ArgType.input, Argument.AddressType.Address),
		BANK("bank", "bank", Argument.ArgType.input, Argument.AddressType.BankAddr),
		ROWADDR("row_addr", "rw_radr", Argument.ArgType.input, Argument.AddressType.RowAddr),
		BANKADDR("bank_addr", "rw_badr", Argument.ArgType.input, Argument.AddressType.PseudoBankAddr),
		DOUT("dout", "rw_dout", Argument.ArgType.output, Argument.DataType.dout),
		DIN("din", "rw_din", Argument.ArgType.input, Argument.DataType.din),
		DWSN("dwsn", "rw_dwsn", Argument.ArgType.input, Argument.FunctionalType.DWSN),
		RDVLD("read_vld", "rw_vld", Argument.ArgType.output, Argument.DataType.rdvld),
		RDSERR("read_serr", "rw_serr", Argument.ArgType.output, Argument.DataType.rdserr),
		RDDERR("read_derr", "rw_derr", Argument.ArgType.output, Argument.DataType.rdderr),
		RDPADR("read_padr", "rw_padr", Argument.ArgType.output, Argument.DataType.rdpadr),
		BW("bw", "rw_bw", Argument.ArgType.input, Argument.BitControlType.BWriteEn);;
		
		private final String name;
		private final String pkdName;
		private final Argument.ArgType direction;
		private final Argument.IWireType portType;

		@Override
		public String getName(PD p) {
			// For example, READ yields "rw_read" when the naming style is packed and "read"
			// otherwise.
			return p.isPkdStyle() ? pkdName: name;
		}

		@Override
		public Argument.IWireType getPortType() {
			return portType;
		}

		@Override
		public Argument.ArgType getDefaultDirection() {
			return direction;
		}

		@ConstructorProperties({ "name", "pkdName", "direction", "portType" })
		RWPortEnum(String name, String pkdName, Argument.ArgType direction, Argument.IWireType portType) {
			this.name = name;
			this.pkdName = pkdName;
			this.direction = direction;
			this.portType = portType;
		}		
	}
	

	public ReadWritePort(String cellName, int index, PortSpec ps) {
		// The suffix comes from getPortSuffix, and numRWPorts is passed as the count of ports of
		// this kind.
		super(cellName, ReadWritePort.getPortSuffix(ps, index), ps, ps.numRWPorts());

		ren = NewArg(1, RWPortEnum.READ);
		wen = NewArg(1, RWPortEnum.WRITE);
		// Exactly one addressing scheme exists per port: addr without a pseudobank, or row_addr
		// plus bank_addr with one.
		addr = ps.hasPseudobank() ? null : NewArg(ps.AW(), RWPortEnum.ADDR);
		din = NewArg(ps.DW(), RWPortEnum.DIN);
		bw = ps.hasBitWritable() ? NewArg(ps.DW(), RWPortEnum.BW): null;
		dout = NewArg(ps.DW(), RWPortEnum.DOUT);
		bank = ps.hasBankAddress() ? NewArg(ps.BankAW(), RWPortEnum.BANK) : null;
		row_addr = ps.hasPseudobank() ? NewArg(ps.RowAW(), RWPortEnum.ROWADDR) : null;
		bank_addr = ps.hasPseudobank() ? NewArg(ps.PseudoBankAW(), RWPortEnum.BANKADDR) : null;
		dwsn = ps.hasDWSN() ? NewArg(ps.DWSNW(), RWPortEnum.DWSN) : null;
		// The valid output is also created when the spec declares all ports, even if read-valid
		// itself is off.
		rvld = ps.hasReadVld() || (ps.hasAllPortsDeclared()) ? NewArg(1, RWPortEnum.RDVLD) : null;
		// Parsed as isRamwrap ? null : (flag || allPorts ? NewArg : null), so a RAM-wrap
		// capability suppresses this error output in every case.
		rdserr = ps.rtlcap.isRamwrap() ? null : ps.hasSErr() || ps.hasAllPortsDeclared() ? NewArg(1, RWPortEnum.RDSERR) : null;
		rdderr = ps.rtlcap.isRamwrap() ? null : ps.hasDErr() || ps.hasAllPortsDeclared() ? NewArg(1, RWPortEnum.RDDERR) : null;
		rdpadr = ps.rtlcap.isRamwrap() ? null : ps.hasErrAddr() || ps.hasAllPortsDeclared() ? NewArg(ps.PADRW(), RWPortEnum.RDPADR) : null;
	}

	@Override
	public List<Argument> getArguments() {
		// The argument order here is the order callers see, and any null optional signal is left
		// out of the list.
		return Utils.asListNonNull(ren, wen, addr, bank, row_addr, bank_addr, din, bw, dout, dwsn, rvld, rdserr, rdderr, rdpadr);
	}

	@Override
	public StitchNode Stitch(StitchNode sn, AbstractPortBus rpb, Integer iterationVar, Integer portVar) {
		// Dispatches to the typed overload; any other bus class raises a RuntimeException.
		if (rpb instanceof ReadWritePort) {
			return Stitch(sn, (ReadWritePort) rpb, iterationVar, portVar);
		} else {
			throw new RuntimeException("Cannot stitch ReadWritePort to " + rpb.getClass());
		}
	}

	/**
	 * This port's arguments are the keys, and the values are sub-wires of rpb, sized by rpb's own
	 * spec widths and selected by iterationVar and portVar.
	 */
	public StitchNode Stitch(StitchNode sn, ReadWritePort rpb, Integer iterationVar, Integer portVar) {
		CheckSanity(this, rpb);
		setStitched();

		sn.add(ren, rpb.getSubWire(rpb.ren, 1, iterationVar, portVar, this));
		// addr is connected only when neither side uses a pseudobank; if only one side does,
		// neither addr nor the row/bank pair gets connected.
		if (!ps.hasPseudobank() && !rpb.ps.hasPseudobank()) {
			sn.add(addr, rpb.getSubWire(rpb.addr, rpb.ps.AW(), iterationVar, portVar, this));
		}
		sn.add(dout, rpb.getSubWire(rpb.dout, rpb.ps.DW(), iterationVar, portVar, this))
				.add(wen, rpb.getSubWire(rpb.wen, 1, iterationVar, portVar, this))
				.add(din, rpb.getSubWire(rpb.din, rpb.ps.DW(), iterationVar, portVar, this));

		if (ps.hasPseudobank() && rpb.ps.hasPseudobank()) {
			sn.add(row_addr, rpb.getSubWire(rpb.row_addr, rpb.ps.RowAW(), iterationVar, portVar, this));
			sn.add(bank_addr, rpb.getSubWire(rpb.bank_addr, rpb.ps.PseudoBankAW(), iterationVar, portVar, this));
		}
		
		if (ps.hasBitWritable()) {
			if (rpb.ps.hasBitWritable()) {
				sn.add(bw, rpb.getSubWire(rpb.bw, rpb.ps.DW(), iterationVar, portVar, this));
			}
			else {
				// The peer has no per-bit enable, so every bit of bw is tied high across
				// getTotalLen(DW) bits and whole words are written.
				sn.add(bw, new Wire.TieHigh(getTotalLen(ps.DW())));
			}
		}
		if (ps.hasDWSN() && rpb.ps.hasDWSN()) {
			sn.add(dwsn, rpb.getSubWire(rpb.dwsn, rpb.ps.DWSNW(), iterationVar, portVar, this));
		}
		if (ps.hasBankAddress() && rpb.ps.hasBankAddress()) {
			sn.add(bank, rpb.getSubWire(rpb.bank, rpb.ps.BankAW(), iterationVar, portVar, this));
		}
		// These optional signals connect only when both specs have the feature. An output that
		// exists only because all ports are declared stays unconnected here.
		if (ps.hasReadVld() && rpb.ps.hasReadVld()) {
			sn.add(rvld, rpb.getSubWire(rpb.rvld, 1, iterationVar, portVar, this));
		}
		if (ps.hasSErr() && rpb.ps.hasSErr() && !ps.rtlcap.isRamwrap() && !rpb.ps.rtlcap.isRamwrap()) {
			sn.add(rdserr, rpb.getSubWire(rpb.rdserr, 1, iterationVar, portVar, this));
		}
		if (ps.hasDErr() && rpb.ps.hasDErr() && !ps.rtlcap.isRamwrap() && !rpb.ps.rtlcap.isRamwrap()) {
			sn.add(rdderr, rpb.getSubWire(rpb.rdderr, 1, iterationVar, portVar, this));
		}
		if (ps.hasErrAddr() && rpb.ps.hasErrAddr() && !ps.rtlcap.isRamwrap() && !rpb.ps.rtlcap.isRamwrap()) {
			sn.add(rdpadr, rpb.getSubWire(rpb.rdpadr, rpb.ps.PADRW(), iterationVar, portVar, this));
		}
		return sn;
	}

	@Override
	public StitchNode StitchNull(StitchNode sn) {
		// Leaves the port idle by tying both enables low at full total length; the data and
		// address arguments are added with a null wire.
		setStitched();

		sn.add(ren, new Wire.TieLow(getTotalLen(1)))
				.add(wen, new Wire.TieLow(getTotalLen(1)))
				.add(dout, null)
				.add(din, null)
		;
		if (!ps.hasPseudobank())
			sn.add(addr, null);

		if (ps.hasPseudobank()) {
			sn.add(row_addr, null);
			sn.add(bank_addr,  null);
		}
		
		if (ps.hasBankAddress()) {
			sn.add(bank,  null);
		}

		if (ps.hasBitWritable()) {
			sn.add(bw,null);
		}
		// These checks test the fields rather than the spec flags, so outputs created only by the
		// all-ports-declared option are also listed.
		if (rvld != null)
			sn.add(rvld,  null);
		if (rdserr != null)
			sn.add(rdserr, null);
		if (rdderr != null)
			sn.add(rdderr, null);
		if (rdpadr != null)
			sn.add(rdpadr, null);
		if (ps.hasDWSN())
			sn.add(dwsn, new Wire.TieHigh(dwsn.size()));
		return sn;
	}

	// Drives the given read and write ports from this port's signals.
	public StitchNode StitchReverse(StitchNode sn, ReadPort input1, WritePort input2, Integer iterationVar,
			Integer portVar) {
		// The roles are reversed here: the targets' arguments are the keys and the values are this
		// port's sub-wires. Because of that, the targets are the ports marked stitched, not this
		// one.
		CheckSanity(input1, this);
		CheckSanity(input2, this);
		input1.setStitched();
		input2.setStitched();

		sn.add(input1.ren, this.getSubWire(this.ren, 1, iterationVar, portVar, input1));
		// Each target's flat address is driven only when neither this port nor that target uses a
		// pseudobank.
		if (!ps.hasPseudobank() && !input1.ps.hasPseudobank()) {
			sn.add(input1.addr, this.getSubWire(this.addr, ps.AW(), iterationVar, portVar, input1));
		}
		if (!ps.hasPseudobank() && !input2.ps.hasPseudobank()) {
			sn.add(input2.addr, this.getSubWire(this.addr, ps.AW(), iterationVar, portVar, input2));
		}

		sn.add(input1.dout, this.getSubWire(this.dout, ps.DW(), iterationVar, portVar, input1))
				.add(input2.wen, this.getSubWire(this.wen, 1, iterationVar, portVar, input2))
				.add(input2.din, this.getSubWire(this.din, ps.DW(), iterationVar, portVar, input2))
		;
		// In the pseudobank branches each target's row and bank address are driven from this
		// port's row_addr and bank_addr.
		if (ps.hasPseudobank() && input1.ps.hasPseudobank()) {
			sn.add(input1.row_addr, this.getSubWire(this.row_addr, ps.RowAW(), iterationVar, portVar, input1));
			sn.add(input1.bank_addr, this.getSubWire(this.bank_addr, ps.PseudoBankAW(), iterationVar, portVar, input1));
		}
		if (ps.hasPseudobank() && input2.ps.hasPseudobank()) {
			sn.add(input2.row_addr, this.getSubWire(this.row_addr, ps.RowAW(), iterationVar, portVar, input2));
			sn.add(input2.bank_addr, this.getSubWire(this.bank_addr, ps.PseudoBankAW(), iterationVar, portVar, input2));
		}

		// bw handling depends on the write target. If this port has no per-bit enable, the
		// target's bw is tied high at the target's total length.
		if (input2.ps.hasBitWritable()) {
			if (ps.hasBitWritable()) {
				sn.add(input2.bw, this.getSubWire(bw, ps.DW(), iterationVar, portVar, input2));
			}
			else {
				sn.add(input2.bw, new Wire.TieHigh(input2.getTotalLen(input2.ps.DW())));
			}
		}
		if (this.ps.hasDWSN() && input1.ps.hasDWSN()) {
			sn.add(input1.dwsn, this.getSubWire(dwsn, ps.DWSNW(), iterationVar, portVar, input1));
		}
		if (this.ps.hasDWSN() && input2.ps.hasDWSN()) {
			sn.add(input2.dwsn, this.getSubWire(dwsn, ps.DWSNW(), iterationVar, portVar, input2));
		}

		if (this.ps.hasBankAddress() && input1.ps.hasBankAddress()) {
			sn.add(input1.bank, this.getSubWire(bank, ps.BankAW(), iterationVar, portVar, input1));
		}
		if (this.ps.hasBankAddress() && input2.ps.hasBankAddress()) {
			sn.add(input2.bank, this.getSubWire(bank, ps.BankAW(), iterationVar, portVar, input2));
		}

		// The read-side outputs go only to input1, the read port.
		if (this.ps.hasReadVld() && input1.ps.hasReadVld()) {
			sn.add(input1.rvld, this.getSubWire(rvld, 1, iterationVar, portVar, input1));
		}
		if (this.ps.hasSErr() && input1.ps.hasSErr() && !this.ps.rtlcap.isRamwrap() && !input1.ps.rtlcap.isRamwrap()) {
			sn.add(input1.rdserr, this.getSubWire(rdserr, 1, iterationVar, portVar, input1));
		}
		if (this.ps.hasDErr() && input1.ps.hasDErr() && !this.ps.rtlcap.isRamwrap() && !input1.ps.rtlcap.isRamwrap()) {
			sn.add(input1.rdderr, this.getSubWire(rdderr, 1, iterationVar, portVar, input1));
		}
		if (this.ps.hasErrAddr() && input1.ps.hasErrAddr() && !this.ps.rtlcap.isRamwrap() && !input1.ps.rtlcap.isRamwrap()) {
			sn.add(input1.rdpadr, this.getSubWire(rdpadr, ps.PADRW(), iterationVar, portVar, input1));
		}

		return sn;
	}

	/**
	 * Connects this port to a read-only port, so the write side is disabled: wen is tied low with
	 * a 1-bit constant and din gets a null wire.
	 */
	public StitchNode Stitch(StitchNode sn, ReadPort dest, Integer iterationVar, Integer portVar) {
		CheckSanity(this, dest);
		setStitched();

		sn.add(ren, dest.getSubWire(dest.ren, 1, iterationVar, portVar, this));
		if (!ps.hasPseudobank() && !dest.ps.hasPseudobank()) {
			sn.add(addr, dest.getSubWire(dest.addr, dest.ps.AW(), iterationVar, portVar, this));
		}
		sn.add(dout, dest.getSubWire(dest.dout, dest.ps.DW(), iterationVar, portVar, this))
				.add(wen, new Wire.TieLow(1))
				.add(din, null)
		;
		if (ps.hasPseudobank() && dest.ps.hasPseudobank()) {
			sn.add(row_addr, dest.getSubWire(dest.row_addr, dest.ps.RowAW(), iterationVar, portVar, this));
			sn.add(bank_addr, dest.getSubWire(dest.bank_addr, dest.ps.PseudoBankAW(), iterationVar, portVar, this));
		}
		
		if (ps.hasBitWritable()) {
			// A read-only peer has no write mask, so bw is added with a null wire instead of being
			// tied.
			sn.add(bw, (Wire)null);
		}
		if (ps.hasDWSN() && dest.ps.hasDWSN()) {
			sn.add(dwsn, dest.getSubWire(dest.dwsn, dest.ps.DWSNW(), iterationVar, portVar, this));
		}
		if (ps.hasBankAddress() && dest.ps.hasBankAddress()) {
			sn.add(bank, dest.getSubWire(dest.bank, dest.ps.BankAW(), iterationVar, portVar, this));
		}
		if (ps.hasReadVld() && dest.ps.hasReadVld()) {
			sn.add(rvld, dest.getSubWire(dest.rvld, 1, iterationVar, portVar, this));
		}
		if (ps.hasSErr() && dest.ps.hasSErr() && !ps.rtlcap.isRamwrap() && !dest.ps.rtlcap.isRamwrap()) {
			sn.add(rdserr, dest.getSubWire(dest.rdserr, 1, iterationVar, portVar, this));
		}
		if (ps.hasDErr() && dest.ps.hasDErr() && !ps.rtlcap.isRamwrap() && !dest.ps.rtlcap.isRamwrap()) {
			sn.add(rdderr, dest.getSubWire(dest.rdderr, 1, iterationVar, portVar, this));
		}
		if (ps.hasErrAddr() && dest.ps.hasErrAddr() && !ps.rtlcap.isRamwrap() && !dest.ps.rtlcap.isRamwrap()) {
			sn.add(rdpadr, dest.getSubWire(dest.rdpadr, dest.ps.PADRW(), iterationVar, portVar, this));
		}

		return sn;
	}

	/**
	 * Connects this port to a write-only port, so ren is tied low and dout gets a null wire.
	 */
	public StitchNode Stitch(StitchNode sn, WritePort wp, Integer iterationVar, Integer portVar) {
		CheckSanity(this, wp);
		setStitched();

		sn.add(wen, wp.getSubWire(wp.wen, 1, iterationVar, portVar, this));
		if (!ps.hasPseudobank() && !wp.ps.hasPseudobank()) {
			sn.add(addr, wp.getSubWire(wp.addr, wp.ps.AW(), iterationVar, portVar, this));
		}
		sn.add(din, wp.getSubWire(wp.din, wp.ps.DW(), iterationVar, portVar, this))
				.add(ren, new Wire.TieLow(1))
				.add(dout, (Wire)null)
		;
		if (ps.hasPseudobank() && wp.ps.hasPseudobank()) {
			sn.add(row_addr, wp.getSubWire(wp.row_addr, wp.ps.RowAW(), iterationVar, portVar, this));
			sn.add(bank_addr, wp.getSubWire(wp.bank_addr, wp.ps.PseudoBankAW(), iterationVar, portVar, this));
		}

		// Same rule as the read-write stitch: a missing peer bw means all bits are tied high.
		if (ps.hasBitWritable()) {
			if (wp.ps.hasBitWritable()) {
				sn.add(bw, wp.getSubWire(wp.bw, wp.ps.DW(), iterationVar, portVar, this));
			}
			else {
				sn.add(bw, new Wire.TieHigh(getTotalLen(ps.DW())));
			}
		}
		if (ps.hasBankAddress() && wp.ps.hasBankAddress()) {
			sn.add(bank, wp.getSubWire(wp.bank, wp.ps.BankAW(), iterationVar, portVar, this));
		}
		if (ps.hasDWSN() && wp.ps.hasDWSN()) {
			sn.add(dwsn, wp.getSubWire(wp.dwsn, wp.ps.DWSNW(), iterationVar, portVar, this));
		}
		// The read outputs get null wires only when their spec flags are set. Outputs that exist
		// only through the all-ports-declared option are not listed.
		if (ps.hasReadVld()) {
			sn.add(rvld, (Wire)null);
		}
		if (ps.hasSErr()) {
			sn.add(rdserr, (Wire)null);
		}
		if (ps.hasDErr()) {
			sn.add(rdderr, (Wire)null);
		}
		if (ps.hasErrAddr()) {
			sn.add(rdpadr, (Wire)null);
		}
		return sn;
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
	public List<Argument> getControlPorts() {
		// Returns ren followed by wen; getAddrControlPorts reuses this same list.
		return Utils.asList(ren, wen);
	}

	@Override
	public Argument getAddrPort() {
		return addr;
	}

	@Override
	public String getPortName() {
		return "Read/Write";
	}

	@Override
	public boolean multiControlled() {
		// Returns false, since this port's read and write enables are separate arguments.
		return false;
	}

	/**
	 * With IP naming, read-write ports are numbered after all read and write ports. For example,
	 * with 2 read ports, 1 write port and index 0, the suffix is getSuffix(3). Without IP naming
	 * it is getSuffix(0).
	 */
	public static String getPortSuffix(PortSpec ps, int index) {
		String port_suffix;

		if (ps.pd.isIpNaming()) {
			port_suffix = ps.pd.getSuffix(ps.numReadPorts() + ps.numWritePorts() + index);
		}
		else {
			port_suffix = ps.pd.getSuffix(index);
		}

		return port_suffix;
	}

	@Override
	public List<Argument> getAddrControlPorts() {
		return getControlPorts();
	}

	@Override
	public boolean isRangeBound() {
		return true;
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

	@Override
	public Wire getWenPort() {
		return wen;
	}

	@Override
	public Wire getDinPort() {
		return din;
	}

	@Override
	public void setDoutPort(Argument dout) {
		this.dout = dout;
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
