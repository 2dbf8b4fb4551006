/*
 * Builds the arguments of a read/write port that also carries compare, mask and match signals, and
 * wires them to a peer port through a StitchNode. The constructor creates each Argument with
 * NewArg, using widths from the PortSpec, and leaves an optional argument null when the spec lacks
 * its feature; getArguments drops those nulls. The Stitch overloads drive this port from a
 * matching read/write port, a read-only port or a write-only port, and tie the side that peer
 * cannot supply low or high. StitchReverse does the opposite: this port drives a separate read
 * port and write port. StitchNull connects the port to nothing. Each path calls CheckSanity on the
 * pair and setStitched on the side being driven.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Argument.AddressType;
import com.lorravik.ipgen.verilog.base.Argument.ArgType;
import com.lorravik.ipgen.verilog.base.Argument.BitControlType;
import com.lorravik.ipgen.verilog.base.Argument.ControlType;
import com.lorravik.ipgen.verilog.base.Argument.DataType;
import com.lorravik.ipgen.verilog.base.Argument.FunctionalType;
import com.lorravik.ipgen.verilog.base.Argument.IWireType;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.base.Wire.TieHigh;
import com.lorravik.ipgen.verilog.base.Wire.TieLow;

import java.beans.ConstructorProperties;
import java.util.List;

public class ReadWriteTCamPort extends AbstractPortBus implements
	ReadLikePort, WriteLikePort {

    /**
     * Each constant holds a plain name, a packed-style name, a default direction and a wire type
     * for NewArg. For example, ROWADDR is named "row_addr" normally and "radr" when
     * pd.isPkdStyle() is true.
     */
    enum RWJPortEnum implements ArgInitIfc {

	READ("read", "read", ArgType.input, ControlType.ReadEn), WRITE(
		"write", "write", ArgType.input, ControlType.WriteEn), ADDR(
		"addr", "addr", ArgType.input, AddressType.Address), BANK(
		"bank", "bank", ArgType.input, AddressType.BankAddr), ROWADDR(
		"row_addr", "radr", ArgType.input, AddressType.RowAddr), BANKADDR(
		"bank_addr", "badr", ArgType.input, AddressType.PseudoBankAddr), DOUT(
		"dout", "dout", ArgType.output, DataType.dout), DIN("din",
		"din", ArgType.input, DataType.din), DWSN("dwsn", "dwsn",
		ArgType.input, FunctionalType.DWSN), RDVLD("read_vld", "vld",
		ArgType.output, DataType.rdvld), RDSERR("read_serr", "serr",
		ArgType.output, DataType.rdserr), RDDERR("read_derr", "derr",
		ArgType.output, DataType.rdderr), RDPADR("read_padr", "padr",
		ArgType.output, DataType.rdpadr), BW("bw", "bw",
		ArgType.input, BitControlType.BWriteEn), CMP(
		"cmp", "cmp", ArgType.input,
		ControlType.CompareEn), MASK("mask", "mask",
		ArgType.input, BitControlType.BMaskEn), MATCH("match", "match",
		ArgType.output, DataType.cmpmatch);

	private final String name;
	private final String pkdName;
	private final ArgType direction;

	private final IWireType portType;

	@Override
	public String getName(PD pd) {
	    return pd.isPkdStyle() ? pkdName : name;
	}

	@Override
	public IWireType getPortType() {
	    return portType;
	}

	@Override
	public ArgType getDefaultDirection() {
	    return direction;
	}

	@ConstructorProperties({ "name", "pkdName", "direction", "portType" })
	private RWJPortEnum(String name, String pkdName, ArgType direction,
		IWireType portType) {
	    this.name = name;
	    this.pkdName = pkdName;
	    this.direction = direction;
	    this.portType = portType;
	}
    }

    /**
     * Arguments the constructor leaves null are skipped by getArguments. The stitch methods add
     * them only under the same PortSpec checks that created them.
     */
    public final Argument ren;
    public final Argument wen;
    public final Argument din;
    public final Argument bw;
    public final Argument addr;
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

    public final Argument match;
    public final Argument cmp;
    public final Argument mask;

    public ReadWriteTCamPort(String prefix, int index, PortSpec ps) {
	// The suffix comes from getPortSuffix, which with IP naming numbers read/write ports after
	// every read and write port.
	super(prefix, getPortSuffix(ps, index), ps, ps.numRWPorts());

	ren = NewArg(1, RWJPortEnum.READ);
	wen = NewArg(1, RWJPortEnum.WRITE);

	// Flat addr and the pseudobank pair row_addr/bank_addr exclude each other, so exactly one
	// addressing scheme exists per port.
	addr = ps.hasPseudobank() ? null : NewArg(ps.AW(), RWJPortEnum.ADDR);

	din = NewArg(ps.DW(), RWJPortEnum.DIN);
	// bw is one enable per data bit, so it is DW wide like din.
	bw = ps.hasBitWritable() ? NewArg(ps.DW(), RWJPortEnum.BW) : null;

	dout = NewArg(ps.DW(), RWJPortEnum.DOUT);

	bank = ps.hasBankAddress() ? NewArg(ps.BankAW(), RWJPortEnum.BANK)
		: null;

	row_addr = ps.hasPseudobank() ? NewArg(ps.RowAW(), RWJPortEnum.ROWADDR)
		: null;
	bank_addr = ps.hasPseudobank() ? NewArg(ps.PseudoBankAW(),
		RWJPortEnum.BANKADDR) : null;

	dwsn = ps.hasDWSN() ? NewArg(ps.DWSNW(), RWJPortEnum.DWSN) : null;

	// hasAllPortsDeclared forces rvld and the error outputs to exist even when the spec does not
	// ask for them.
	rvld = (ps.hasReadVld() || ps.hasAllPortsDeclared()) ? NewArg(1,
		RWJPortEnum.RDVLD) : null;
	// The ternary binds looser than ||, so this reads (hasSErr || allDeclared) ? arg : null. A
	// ramwrap spec overrides both flags and leaves the error outputs null.
	rdserr = ps.rtlcap.isRamwrap() ? null : (ps.hasSErr()
		|| ps.hasAllPortsDeclared() ? NewArg(1, RWJPortEnum.RDSERR)
		: null);
	rdderr = ps.rtlcap.isRamwrap() ? null : (ps.hasDErr()
		|| ps.hasAllPortsDeclared() ? NewArg(1, RWJPortEnum.RDDERR)
		: null);
	rdpadr = ps.rtlcap.isRamwrap() ? null : (ps.hasErrAddr()
		|| ps.hasAllPortsDeclared() ? NewArg(ps.PADRW(),
		RWJPortEnum.RDPADR) : null);

	cmp = NewArg(1, RWJPortEnum.CMP);
	// match has one bit per word (WORDS wide). mask has one bit per data bit (DW wide).
	match = NewArg(ps.WORDS(), RWJPortEnum.MATCH);
	mask = NewArg(ps.DW(), RWJPortEnum.MASK);
    }

    @Override
    public List<Argument> getArguments() {
	// asListNonNull drops the null optional arguments, so only created arguments are listed, in
	// this order.
	return Utils.asListNonNull(ren, wen, addr, bank, row_addr, bank_addr,
		din, bw, dout, dwsn, rvld, rdserr, rdderr, rdpadr, cmp, match,
		mask);
    }

    @Override
    public StitchNode Stitch(StitchNode sn, AbstractPortBus port,
	    Integer iterationIdx, Integer portIdx) {
	// Only another ReadWriteTCamPort is accepted here. The typed overload below does the wiring.
	if (!(port instanceof ReadWriteTCamPort))
	    throw new RuntimeException("Cannot stitch ReadWriteTCamPort to "
		    + port.getClass());
	return Stitch(sn, (ReadWriteTCamPort) port, iterationIdx, portIdx);
    }

    /**
     * Drives each argument of this port from the matching sub-wire of rwport, selected by
     * iterationIdx and portIdx. Address signals connect only when both sides use the same scheme:
     * addr when neither uses pseudobank, row_addr and bank_addr when both do. A mixed pair gets no
     * address connection.
     */
    public StitchNode Stitch(StitchNode sn, ReadWriteTCamPort rwport,
	    Integer iterationIdx, Integer portIdx) {
	CheckSanity(this, rwport);
	setStitched();
	sn.add(
		ren,
		rwport.getSubWire(rwport.ren, 1, iterationIdx, portIdx,
			this));
	if (!ps.hasPseudobank() && !rwport.ps.hasPseudobank())
	    sn.add(
		    addr,
		    rwport.getSubWire(rwport.addr, rwport.ps.AW(),
			    iterationIdx, portIdx, this));

	sn.add(dout,
		rwport.getSubWire(rwport.dout, rwport.ps.DW(), iterationIdx,
			portIdx, this))
		.add(wen,
			rwport.getSubWire(rwport.wen, 1, iterationIdx, portIdx,
				this))
		.add(din,
			rwport.getSubWire(rwport.din, rwport.ps.DW(),
				iterationIdx, portIdx, this));
	if (ps.hasPseudobank() && rwport.ps.hasPseudobank()) {
	    sn.add(row_addr,
		    rwport.getSubWire(rwport.row_addr, rwport.ps.RowAW(),
			    iterationIdx, portIdx, this));
	    sn.add(bank_addr,
		    rwport.getSubWire(rwport.bank_addr,
			    rwport.ps.PseudoBankAW(), iterationIdx, portIdx,
			    this));
	}
	// If this port has bw but rwport does not, bw is tied high across getTotalLen(ps.DW()) bits.
	// If only rwport has bw, nothing is added.
	if (ps.hasBitWritable()) {
	    if (rwport.ps.hasBitWritable())
		sn.add(bw,
			rwport.getSubWire(rwport.bw, rwport.ps.DW(),
				iterationIdx, portIdx, this));
	    else
		sn.add(bw,
			new TieHigh(getTotalLen(ps.DW())));
	}
	if (ps.hasDWSN() && rwport.ps.hasDWSN())
	    sn.add(
		    dwsn,
		    rwport.getSubWire(rwport.dwsn, rwport.ps.DWSNW(),
			    iterationIdx, portIdx, this));
	if (ps.hasBankAddress() && rwport.ps.hasBankAddress())
	    sn.add(bank,
		    rwport.getSubWire(rwport.bank, rwport.ps.BankAW(),
			    iterationIdx, portIdx, this));
	// The check is on hasReadVld for both sides. An rvld that exists only through
	// hasAllPortsDeclared is therefore not added here.
	if (ps.hasReadVld() && rwport.ps.hasReadVld())
	    sn.add(rvld,
		    rwport.getSubWire(rwport.rvld, 1, iterationIdx,
			    portIdx, this));
	// Error outputs connect only when both sides have the feature and neither is a ramwrap. This
	// mirrors the constructor, where ramwrap leaves these fields null.
	if (ps.hasSErr() && rwport.ps.hasSErr() && !ps.rtlcap.isRamwrap() && !rwport.ps.rtlcap.isRamwrap())
	    sn.add(
		    rdserr,
		    rwport.getSubWire(rwport.rdserr, 1, iterationIdx,
			    portIdx, this));
	if (ps.hasDErr() && rwport.ps.hasDErr() && !ps.rtlcap.isRamwrap() && !rwport.ps.rtlcap.isRamwrap())
	    sn.add(
		    rdderr,
		    rwport.getSubWire(rwport.rdderr, 1, iterationIdx,
			    portIdx, this));
	if (ps.hasErrAddr() && rwport.ps.hasErrAddr() && !ps.rtlcap.isRamwrap() && !rwport.ps.rtlcap.isRamwrap())
	    sn.add(
		    rdpadr,
		    rwport.getSubWire(rwport.rdpadr, rwport.ps.PADRW(),
			    iterationIdx, portIdx, this));
	return sn;
    }

    @Override
    public StitchNode StitchNull(StitchNode sn) {
	setStitched();
	sn.add(ren, new TieLow(getTotalLen(1))).add(
		wen, new TieLow(getTotalLen(1))).add(dout, null)
		.add(din, null);
	// When pseudobank is on, addr is null, so exactly one of these two branches adds address
	// arguments.
	if (!ps.hasPseudobank()) {
	    sn.add(addr, null);
	}
	if (ps.hasPseudobank()) {
	    sn.add(row_addr, null);
	    sn.add(bank_addr, null);
	}
	if (ps.hasBankAddress()) {
	    sn.add(bank, null);
	}
	if (ps.hasBitWritable()) {
	    sn.add(bw, null);
	}
	// Null checks rather than spec flags are used here. They cover outputs created only through
	// hasAllPortsDeclared and skip those left null for ramwrap.
	if (rvld != null) {
	    sn.add(rvld, null);
	}
	if (rdserr != null) {
	    sn.add(rdserr, null);
	}
	if (rdderr != null) {
	    sn.add(rdderr, null);
	}
	if (rdpadr != null) {
	    sn.add(rdpadr, null);
	}
	if (ps.hasDWSN()) {
	    sn.add(
		    dwsn,
		    new TieHigh(dwsn.size()));
	}
	return sn;
    }

    /**
     * This port is the source here: its sub-wires feed the arguments of rport and wport. The
     * shared addr, row/bank address, dwsn and bank are fanned out to both. rport and wport are
     * marked stitched, not this port.
     */
    public StitchNode StitchReverse(StitchNode sn, ReadPort rport,
	    WritePort wport, Integer iterationIdx, Integer portIdx) {
	CheckSanity(rport, this);
	CheckSanity(wport, this);
	rport.setStitched();
	wport.setStitched();

	sn.add(rport.ren, getSubWire(ren, 1, iterationIdx, portIdx, rport));

	// Each target gets addr only when neither it nor this port uses pseudobank, checked separately
	// for rport and wport.
	if (!ps.hasPseudobank() && !rport.ps.hasPseudobank())
	    sn.add(rport.addr, getSubWire(addr, ps.AW(), iterationIdx, portIdx,
		    rport));
	if (!ps.hasPseudobank() && !wport.ps.hasPseudobank())
	    sn.add(wport.addr, getSubWire(addr, ps.AW(), iterationIdx, portIdx,
		    wport));
	sn.add(rport.dout, getSubWire(dout, ps.DW(), iterationIdx, portIdx,
		rport)).add(wport.wen, getSubWire(wen, 1, iterationIdx,
		portIdx, wport)).add(wport.din,
		getSubWire(din, ps.DW(), iterationIdx, portIdx, wport));

	if (ps.hasPseudobank() && rport.ps.hasPseudobank()) {
	    sn.add(rport.row_addr, getSubWire(row_addr, ps.RowAW(),
		    iterationIdx, portIdx, rport));
	    sn.add(rport.bank_addr, getSubWire(bank_addr,
		    ps.PseudoBankAW(), iterationIdx, portIdx, rport));
	}

	if (ps.hasPseudobank() && wport.ps.hasPseudobank()) {
	    sn.add(wport.row_addr, getSubWire(row_addr, ps.RowAW(),
		    iterationIdx, portIdx, wport));
	    sn.add(wport.bank_addr, getSubWire(bank_addr,
		    ps.PseudoBankAW(), iterationIdx, portIdx, wport));
	}

	// When wport expects bw and this port has none, wport.bw is tied high at wport's own total DW
	// length.
	if (wport.ps.hasBitWritable()) {
	    if (ps.hasBitWritable())
		sn.add(wport.bw,
			getSubWire(bw, ps.DW(), iterationIdx, portIdx, wport));
	    else
		sn.add(wport.bw,
			new TieHigh(wport.getTotalLen(wport.ps.DW())));

	}
	if (ps.hasDWSN() && rport.ps.hasDWSN())
	    sn.add(rport.dwsn,
		    getSubWire(dwsn, ps.DWSNW(), iterationIdx, portIdx, rport));
	if (ps.hasDWSN() && wport.ps.hasDWSN())
	    sn.add(wport.dwsn,
		    getSubWire(dwsn, ps.DWSNW(), iterationIdx, portIdx, wport));

	if (ps.hasBankAddress() && rport.ps.hasBankAddress())
	    sn.add(
		    rport.bank,
		    getSubWire(bank, ps.BankAW(), iterationIdx, portIdx, rport));
	if (ps.hasBankAddress() && wport.ps.hasBankAddress())
	    sn.add(
		    wport.bank,
		    getSubWire(bank, ps.BankAW(), iterationIdx, portIdx, wport));
	if (ps.hasReadVld() && rport.ps.hasReadVld())
	    sn.add(rport.rvld,
		    getSubWire(rvld, 1, iterationIdx, portIdx, rport));
	if (ps.hasSErr() && rport.ps.hasSErr() && !ps.rtlcap.isRamwrap() && !rport.ps.rtlcap.isRamwrap())
	    sn.add(rport.rdserr,
		    getSubWire(rdserr, 1, iterationIdx, portIdx, rport));
	if (ps.hasDErr() && rport.ps.hasDErr() && !ps.rtlcap.isRamwrap() && !rport.ps.rtlcap.isRamwrap())
	    sn.add(rport.rdderr,
		    getSubWire(rdderr, 1, iterationIdx, portIdx, rport));
	if (ps.hasErrAddr() && rport.ps.hasErrAddr() && !ps.rtlcap.isRamwrap() && !rport.ps.rtlcap.isRamwrap())
	    sn.add(
		    rport.rdpadr,
		    getSubWire(rdpadr, ps.PADRW(), iterationIdx, portIdx,
			    rport));

	return sn;
    }

    /**
     * Drives this port from a read-only port, which has no write side. wen is tied low at width 1,
     * and din and any bw are left null. Reads, addressing and read-side outputs follow the same
     * paired checks as the read/write overload.
     */
    public StitchNode Stitch(StitchNode sn, ReadPort rport, Integer iterationIdx, Integer portIdx) {
	CheckSanity(this, rport);
	setStitched();
	sn.add(
		ren,
		rport.getSubWire(rport.ren, 1, iterationIdx, portIdx,
			this));
	if (!ps.hasPseudobank() && !rport.ps.hasPseudobank())
	    sn.add(
		    addr,
		    rport.getSubWire(rport.addr, rport.ps.AW(),
			    iterationIdx, portIdx, this));

	sn.add(dout,
		rport.getSubWire(rport.dout, rport.ps.DW(),
			iterationIdx, portIdx, this)).add(wen,
		new TieLow(1)).add(din, null);

	if (ps.hasPseudobank() && rport.ps.hasPseudobank()) {
	    sn.add(row_addr, rport.getSubWire(rport.row_addr,
		    rport.ps.RowAW(), iterationIdx, portIdx, this));
	    sn.add(bank_addr, rport.getSubWire(rport.bank_addr,
		    rport.ps.PseudoBankAW(), iterationIdx, portIdx, this));
	}

	if (ps.hasBitWritable()) {
	    sn.add(bw, null);
	}
	if (ps.hasDWSN() && rport.ps.hasDWSN())
	    sn.add(dwsn,
		    rport.getSubWire(rport.dwsn, rport.ps.DWSNW(),
			    iterationIdx, portIdx, this));
	if (ps.hasBankAddress() && rport.ps.hasBankAddress())
	    sn.add(bank,
		    rport.getSubWire(rport.bank, rport.ps.BankAW(),
			    iterationIdx, portIdx, this));
	if (ps.hasReadVld() && rport.ps.hasReadVld())
	    sn.add(rvld,
		    rport.getSubWire(rport.rvld, 1, iterationIdx, portIdx,
			    this));
	if (ps.hasSErr() && rport.ps.hasSErr() && !ps.rtlcap.isRamwrap() && !rport.ps.rtlcap.isRamwrap())
	    sn.add(
		    rdserr,
		    rport.getSubWire(rport.rdserr, 1, iterationIdx, portIdx,
			    this));
	if (ps.hasDErr() && rport.ps.hasDErr() && !ps.rtlcap.isRamwrap() && !rport.ps.rtlcap.isRamwrap())
	    sn.add(
		    rdderr,
		    rport.getSubWire(rport.rdderr, 1, iterationIdx, portIdx,
			    this));
	if (ps.hasErrAddr() && rport.ps.hasErrAddr() && !ps.rtlcap.isRamwrap() && !rport.ps.rtlcap.isRamwrap())
	    sn.add(
		    rdpadr,
		    rport.getSubWire(rport.rdpadr, rport.ps.PADRW(),
			    iterationIdx, portIdx, this));
	return sn;
    }

    /**
     * Drives this port from a write-only port. ren is tied low at width 1 and dout is left null.
     * The read-side outputs present in this spec are added with null, because a write port has
     * none to connect.
     */
    public StitchNode Stitch(StitchNode sn, WritePort wport,
	    Integer iterationIdx, Integer portIdx) {
	CheckSanity(this, wport);
	setStitched();
	sn.add(
		wen,
		wport.getSubWire(wport.wen, 1, iterationIdx, portIdx,
			this));
	if (!ps.hasPseudobank() && !wport.ps.hasPseudobank())
	    sn.add(
		    addr,
		    wport.getSubWire(wport.addr, wport.ps.AW(),
			    iterationIdx, portIdx, this));
	sn.add(din,
		wport.getSubWire(wport.din, wport.ps.DW(), iterationIdx,
			portIdx, this)).add(ren, new TieLow(1)).add(dout,
		null);

	if (ps.hasPseudobank() && wport.ps.hasPseudobank()) {
	    sn.add(row_addr, wport.getSubWire(wport.row_addr,
		    wport.ps.RowAW(), iterationIdx, portIdx, this));
	    sn.add(bank_addr, wport.getSubWire(wport.bank_addr,
		    wport.ps.PseudoBankAW(), iterationIdx, portIdx, this));
	}

	// As in the read/write overload, a missing bw on wport becomes an all-high bw of
	// getTotalLen(ps.DW()) bits.
	if (ps.hasBitWritable()) {
	    if (wport.ps.hasBitWritable())
		sn.add(bw,
			wport.getSubWire(wport.bw, wport.ps.DW(),
				iterationIdx, portIdx, this));
	    else
		sn.add(bw,
			new TieHigh(getTotalLen(ps.DW())));
	}
	if (ps.hasBankAddress() && wport.ps.hasBankAddress())
	    sn.add(bank,
		    wport.getSubWire(wport.bank, wport.ps.BankAW(),
			    iterationIdx, portIdx, this));
	if (ps.hasDWSN() && wport.ps.hasDWSN())
	    sn.add(dwsn,
		    wport.getSubWire(wport.dwsn, wport.ps.DWSNW(),
			    iterationIdx, portIdx, this));
	if (ps.hasReadVld())
	    sn.add(rvld, null);
	if (ps.hasSErr())
	    sn.add(rdserr, null);
	if (ps.hasDErr())
	    sn.add(rdderr, null);
	if (ps.hasErrAddr())
	    sn.add(rdpadr, null);
	return sn;
    }

    @Override
    public Argument getAddrPort() {
	return addr;
    }

    @Override
    public List<Argument> getControlPorts() {
	return Utils.asList(ren, wen);
    }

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
	return "Read/Write";
    }

    /**
     * With IP naming, read/write ports are numbered after all read and write ports. For example,
     * with 2 read ports, 1 write port and index 0, getSuffix(3) is used. Otherwise
     * getSuffix(index) is used.
     */
    public static String getPortSuffix(PortSpec ps, int index) {
	if (ps.pd.isIpNaming())
	    return ps.pd.getSuffix(ps.numReadPorts()
		    + ps.numWritePorts()
		    + index);
	return ps.pd.getSuffix(index);
    }

    /**
     * Address and control ports are the same ren/wen pair.
     */
    @Override
    public List<Argument> getAddrControlPorts() {
	return getControlPorts();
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

    /**
     * The stitch methods and getArguments read this field directly, so any later call uses the
     * replacement.
     */
    @Override
    public void setDoutPort(Argument dout) {
	this.dout = dout;
    }

    @Override
    public boolean isRangeBound() {
	return true;
    }

    @Override
    public Argument getBankAddrPort() {
	// Null unless the spec has pseudobank, since only then is bank_addr created.
	return bank_addr;
    }

    @Override
    public Argument getRowAddrPort() {
	return row_addr;
    }

}
