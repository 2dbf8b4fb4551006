/*
 * Builds descriptions of memory port interfaces, each a nested Interface subclass named by the
 * string passed to super. Except for MiscIfc, each constructor turns a port count and per-port
 * widths into Logic signals whose width is the per-port width times the port count, so all ports
 * share one packed vector per signal. The constructor then registers those signals on the tb
 * ModPort, first as modport outputs and then as inputs. The three overrides report the clk wire,
 * the signals and the Parameter fields as lists.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.InputWire;
import com.lorravik.ipgen.verilog.base.Interface;
import com.lorravik.ipgen.verilog.base.Logic;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.Variable;

import java.util.LinkedList;
import java.util.List;

/**
 * Ifc has no state of its own and only holds the static nested interface classes.
 */
public class Ifc {
	
	/**
	 * Read-only packed interface: the modport drives read enables and addresses and receives data,
	 * a valid bit and two error flags per port.
	 */
	public static class ReadPkdIfc extends Interface{

		/**
		 * Inside the constructor the int arguments AW and DW shadow these Parameter fields, so
		 * AW*numPorts multiplies plain ints and never touches the Parameter values; use this.AW to
		 * reach the field.
		 */
		public final Parameter AW = new Parameter("AW", 2);
		public final Parameter DW = new Parameter("DW", 2);
		public final Parameter LATENCY = new Parameter("LATENCY", 2);
		public final Parameter NUMPRT = new Parameter("NUMPRT", 0);

		/**
		 * Records the constructor's port count and per-port widths; renWidth is fixed at 1 because
		 * each port's read enable is one bit of the packed ren vector.
		 */
		final Number dataWidth, renWidth, addrWidth, numPorts;
		public final Logic ren, addr, dout, rvld, rdserr, rdderr;
		public final InputWire clk = new InputWire("clk", "clk", Argument.CommonType.clk);
		
		/**
		 * Field initializers run after super(...) returns and before the constructor body, so tb
		 * already exists when the body calls AddPort; it is handed this while the Logic fields are
		 * still unassigned.
		 */
		public final ModPort tb = new ModPort(this, "tb");
		
		public ReadPkdIfc(int numPorts, int AW, int DW) {
			super(null, "mem_r_ifc_pkd");
			this.numPorts = numPorts;
			this.renWidth = 1;
			this.addrWidth = AW;
			this.dataWidth = DW;
			// One enable or status bit per port: with numPorts 4, ren, rvld, rdserr and rdderr are
			// each 4 bits wide.
			ren = new Logic(numPorts, "read");
			rvld = new Logic(numPorts, "read_vld");
			rdserr = new Logic(numPorts, "read_serr");
			rdderr = new Logic(numPorts, "read_derr");
			// Address and data are packed per port: with numPorts 4 and AW 10, addr is 40 bits,
			// ten for each port.
			addr = new Logic(AW*numPorts, "addr");
			dout = new Logic(DW*numPorts, "dout");
			// The first AddPort call lists modport outputs and the chained second call lists
			// inputs; a signal left out of both is still reported by getVariables but has no
			// modport direction.
			tb.AddPort(Argument.ArgType.output, ren, addr).AddPort(Argument.ArgType.input, dout, rvld, rdserr, rdderr);
		}

		@Override
		public List<Argument> getArguments() {
			// Only the clock is reported as an argument; every other signal is reported through
			// getVariables.
			return Utils.asListNonNull(clk);
		}
		@Override
		public List<Variable> getVariables() {
			return Utils.asListNonNull(ren, addr, dout, rvld, rdserr, rdderr);
		}
		@Override
		public List<Parameter> getParameters() {
			// Returns the Parameter fields with their fixed initial values, not the int widths
			// given to the constructor.
			return Utils.asListNonNull(AW, DW, LATENCY, NUMPRT);
		}
	}
	
	/**
	 * Same layout as ReadPkdIfc plus a per-port write enable and a din vector, both driven by the
	 * modport.
	 */
	public static class RWPkdIfc extends Interface{

		public final Parameter AW = new Parameter("AW", 2);
		public final Parameter DW = new Parameter("DW", 2);
		public final Parameter LATENCY = new Parameter("LATENCY", 2);
		public final Parameter NUMPRT = new Parameter("NUMPRT", 0);

		final Number dataWidth, renWidth, addrWidth, numPorts;
		public final Logic ren, wen, addr, dout, din, rvld, rdserr, rdderr;
		public final InputWire clk = new InputWire("clk", "clk", Argument.CommonType.clk);
		
		public final ModPort tb = new ModPort(this, "tb");
		
		public RWPkdIfc(int numPorts, int AW, int DW) {
			super(null, "mem_rw_ifc_pkd");
			this.numPorts = numPorts;
			this.renWidth = 1;
			this.addrWidth = AW;
			this.dataWidth = DW;
			ren = new Logic(numPorts, "read");
			wen = new Logic(numPorts, "write");
			rvld = new Logic(numPorts, "read_vld");
			rdserr = new Logic(numPorts, "read_serr");
			rdderr = new Logic(numPorts, "read_derr");
			addr = new Logic(AW*numPorts, "addr");
			dout = new Logic(DW*numPorts, "dout");
			// din is packed like dout: DW bits for each port, so numPorts 2 and DW 32 give 64
			// bits.
			din  = new Logic(DW*numPorts, "din");
			tb.AddPort(Argument.ArgType.output, ren, wen, addr, din).AddPort(Argument.ArgType.input, dout, rvld, rdserr, rdderr);
		}

		@Override
		public List<Argument> getArguments() {
			return Utils.asListNonNull(clk);
		}
		@Override
		public List<Variable> getVariables() {
			return Utils.asListNonNull(ren, wen, addr, dout, din, rvld, rdserr, rdderr);
		}
		@Override
		public List<Parameter> getParameters() {
			return Utils.asListNonNull(AW, DW, LATENCY, NUMPRT);
		}
		
	}
	
	/**
	 * Builds the same signals, directions and interface name as RWPkdIfc.
	 */
	public static class RUPkdIfc extends Interface{

		public final Parameter AW = new Parameter("AW", 2);
		public final Parameter DW = new Parameter("DW", 2);
		public final Parameter LATENCY = new Parameter("LATENCY", 2);
		public final Parameter NUMPRT = new Parameter("NUMPRT", 0);

		final Number dataWidth, renWidth, addrWidth, numPorts;
		public final Logic ren, wen, addr, dout, din, rvld, rdserr, rdderr;
		public final InputWire clk = new InputWire("clk", "clk", Argument.CommonType.clk);
		
		public final ModPort tb = new ModPort(this, "tb");
		
		public RUPkdIfc(int numPorts, int AW, int DW) {
			super(null, "mem_rw_ifc_pkd");
			this.numPorts = numPorts;
			this.renWidth = 1;
			this.addrWidth = AW;
			this.dataWidth = DW;
			ren = new Logic(numPorts, "read");
			wen = new Logic(numPorts, "write");
			rvld = new Logic(numPorts, "read_vld");
			rdserr = new Logic(numPorts, "read_serr");
			rdderr = new Logic(numPorts, "read_derr");
			addr = new Logic(AW*numPorts, "addr");
			dout = new Logic(DW*numPorts, "dout");
			din  = new Logic(DW*numPorts, "din");
			tb.AddPort(Argument.ArgType.output, ren, wen, addr, din).AddPort(Argument.ArgType.input, dout, rvld, rdserr, rdderr);
		}

		@Override
		public List<Argument> getArguments() {
			return Utils.asListNonNull(clk);
		}
		@Override
		public List<Variable> getVariables() {
			return Utils.asListNonNull(ren, wen, addr, dout, din, rvld, rdserr, rdderr);
		}
		@Override
		public List<Parameter> getParameters() {
			return Utils.asListNonNull(AW, DW, LATENCY, NUMPRT);
		}
		
	}
	
	/**
	 * Write-only interface with no LATENCY parameter and no returned signals, so tb gets a single
	 * AddPort call with outputs only.
	 */
	public static class WritePkdIfc extends Interface{

		public final Parameter AW = new Parameter("AW", 2);
		public final Parameter DW = new Parameter("DW", 2);
		 public final Parameter NUMPRT = new Parameter("NUMPRT", 0);

		final Number dataWidth, wenWidth, addrWidth, numPorts;
		public final Logic wen, addr, din;
		public final InputWire clk = new InputWire("clk", "clk", Argument.CommonType.clk);
		
		public final ModPort tb = new ModPort(this, "tb");
		
		public WritePkdIfc(int numPorts, int AW, int DW) {
			super(null, "mem_w_ifc_pkd");
			this.numPorts = numPorts;
			this.wenWidth = 1;
			this.addrWidth = AW;
			this.dataWidth = DW;
			wen = new Logic(numPorts, "write");
			addr = new Logic(AW*numPorts, "addr");
			din  = new Logic(DW*numPorts, "din");
			tb.AddPort(Argument.ArgType.output, wen, addr, din);
		}

		@Override
		public List<Argument> getArguments() {
			return Utils.asListNonNull(clk);
		}
		@Override
		public List<Variable> getVariables() {
			return Utils.asListNonNull(wen, addr, din);
		}
		@Override
		public List<Parameter> getParameters() {
			return Utils.asListNonNull(AW, DW, NUMPRT);
		}
	}
	
	/**
	 * Fixed single-bit signals with no port count or widths; rst is driven by the modport while
	 * ready and refr come back through two separate input AddPort calls.
	 */
	public static class MiscIfc extends Interface{

		public final Logic rst, ready, refr;
		public final InputWire clk = new InputWire("clk", "clk", Argument.CommonType.clk);
		
		public final ModPort tb = new ModPort(this, "tb");
		
		public MiscIfc() {
			super(null, "mem_misc_ifc");
			this.rst = new Logic(1, "rst");
			this.ready = new Logic(1, "ready");
			this.refr = new Logic(1, "refr");
			tb.AddPort(Argument.ArgType.output, rst).AddPort(Argument.ArgType.input, ready).AddPort(Argument.ArgType.input, refr);
		}

		@Override
		public List<Argument> getArguments() {
			return Utils.asListNonNull(clk);
		}
		@Override
		public List<Variable> getVariables() {
			return Utils.asListNonNull(rst, ready, refr);
		}
		@Override
		public List<Parameter> getParameters() {
			// With no parameters this returns a new empty list, so each call gets its own list.
			return new LinkedList<Parameter>();
		}
	}
	
	/**
	 * Debug interface that adds a bank vector of BW bits and a refresh-bank vector of RW bits per
	 * port; only dbg_dout and dbg_vld come back as inputs.
	 */
	public static class DebugIfc extends Interface{

		public final Parameter AW = new Parameter("AW", 2);
		public final Parameter WORDS = new Parameter("WORDS", 2);
		public final Parameter DW = new Parameter("DW", 2);
		public final Parameter BW = new Parameter("BW", 2);
		public final Parameter RW = new Parameter("RW", 2);
		public final Parameter LATENCY = new Parameter("LATENCY", 2);
		 public final Parameter NUMPRT = new Parameter("NUMPRT", 0);

		final Number dataWidth, renWidth, addrWidth, bankWidth, numPorts, refrWidth;
		public final Logic dbg_en, dbg_read, dbg_write, dbg_addr, dbg_dout, dbg_din, dbg_bank, dbg_vld, dbg_refr, dbg_rbnk;
		public final InputWire clk = new InputWire("clk", "clk", Argument.CommonType.clk);
		
		public final ModPort tb = new ModPort(this, "tb");
		
		public DebugIfc(int numPorts,
				int AW, int DW, int BW, int RW) {
			super(null, "mem_dbg_ifc");
			this.numPorts = numPorts;
			this.renWidth = 1;
			this.addrWidth = AW;
			this.dataWidth = DW;
			this.bankWidth = BW;
			this.refrWidth = RW;
			dbg_en = new Logic(numPorts, "dbg_en");
			dbg_read  = new Logic(numPorts, "dbg_read");
			dbg_write = new Logic(numPorts, "dbg_write");
			dbg_vld   = new Logic(numPorts, "dbg_vld");
			dbg_refr  = new Logic(numPorts, "dbg_refr");
			dbg_addr  = new Logic(AW*numPorts, "dbg_addr");
			dbg_dout  = new Logic(DW*numPorts, "dbg_dout");
			dbg_din   = new Logic(DW*numPorts, "dbg_din");
			// With numPorts 2 and BW 3, dbg_bank is 6 bits wide; dbg_rbnk is sized the same way
			// from RW.
			dbg_bank  = new Logic(BW*numPorts, "dbg_bank");
			dbg_rbnk  = new Logic(RW*numPorts, "dbg_rbnk");
			tb.AddPort(Argument.ArgType.output, dbg_en, dbg_read,
					dbg_write, dbg_addr, dbg_din, dbg_bank, dbg_refr, dbg_rbnk).AddPort(Argument.ArgType.input, dbg_dout, dbg_vld);
		}
		
		@Override
		public List<Argument> getArguments() {
			return Utils.asListNonNull(clk);
		}
		@Override
		public List<Variable> getVariables() {
			// The list order here differs from the AddPort order, with dbg_din placed before
			// dbg_dout.
			return Utils.asListNonNull(dbg_en, dbg_read, dbg_write, dbg_addr, dbg_din, dbg_dout, dbg_bank, dbg_vld, dbg_refr, dbg_rbnk);
		}
		@Override
		public List<Parameter> getParameters() {
			return Utils.asListNonNull(AW, DW, BW, RW, LATENCY, NUMPRT);
		}
	}
	
	/**
	 * Count interface: each request carries an address of AW bits and an immediate of DW bits per
	 * port, and the results are only a valid bit and two error flags, with no data vector back.
	 */
	public static class CountPkdIfc extends Interface{

		public final Parameter AW = new Parameter("AW", 2);
		public final Parameter DW = new Parameter("DW", 2);
		public final Parameter NUMPRT = new Parameter("NUMPRT", 0);

		final Number dataWidth, cenWidth, addrWidth, numPorts;
		public final Logic cnt, ct_adr, ct_imm, ct_vld, ct_serr, ct_derr;
		public final InputWire clk = new InputWire("clk", "clk", Argument.CommonType.clk);
		
		public final ModPort tb = new ModPort(this, "tb");
		
		public CountPkdIfc(int numPorts, int AW, int DW) {
			super(null, "mem_c_ifc_pkd");
			this.numPorts = numPorts;
			this.cenWidth = 1;
			this.addrWidth = AW;
			this.dataWidth = DW;
			cnt = new Logic(numPorts, "cnt");
			ct_adr = new Logic(AW*numPorts, "ct_adr");
			ct_imm = new Logic(DW*numPorts, "ct_imm");
			ct_vld = new Logic(numPorts, "ct_vld");
			ct_serr = new Logic(numPorts, "ct_serr");
			ct_derr = new Logic(numPorts, "ct_derr");
			// The request signals are test bench outputs, and ct_vld and the error flags come back
			// as inputs.
			tb.AddPort(Argument.ArgType.output, cnt, ct_adr, ct_imm).AddPort(Argument.ArgType.input, ct_vld, ct_serr, ct_derr);
		}
		

		@Override
		public List<Argument> getArguments() {
			return Utils.asListNonNull(clk);
		}
		@Override
		public List<Variable> getVariables() {
			// ct_vld comes last here although it is the first input registered on tb.
			return Utils.asListNonNull(cnt, ct_adr, ct_imm, ct_serr, ct_derr, ct_vld);
		}
		@Override
		public List<Parameter> getParameters() {
			return Utils.asListNonNull(AW, DW, NUMPRT);
		}
	}
	
	/**
	 * Same shape as RWPkdIfc with ac_-prefixed signal names and the interface name
	 * "mem_a_ifc_pkd".
	 */
	public static class ACPkdIfc extends Interface{

		public final Parameter AW = new Parameter("AW", 2);
		public final Parameter DW = new Parameter("DW", 2);
		public final Parameter LATENCY = new Parameter("LATENCY", 2);
		public final Parameter NUMPRT = new Parameter("NUMPRT", 0);

		final Number dataWidth, renWidth, addrWidth, numPorts;
		public final Logic ac_read, ac_write, ac_addr, ac_dout, ac_din, ac_vld, ac_serr, ac_derr;
		public final InputWire clk = new InputWire("clk", "clk", Argument.CommonType.clk);
		
		public final ModPort tb = new ModPort(this, "tb");
		
		public ACPkdIfc(int numPorts, int AW, int DW) {
			super(null, "mem_a_ifc_pkd");
			this.numPorts = numPorts;
			this.renWidth = 1;
			this.addrWidth = AW;
			this.dataWidth = DW;
			ac_read = new Logic(numPorts, "ac_read");
			ac_write = new Logic(numPorts, "ac_write");
			ac_vld = new Logic(numPorts, "ac_vld");
			ac_serr = new Logic(numPorts, "ac_serr");
			ac_derr = new Logic(numPorts, "ac_derr");
			ac_addr = new Logic(AW*numPorts, "ac_addr");
			ac_dout = new Logic(DW*numPorts, "ac_dout");
			ac_din  = new Logic(DW*numPorts, "ac_din");
			tb.AddPort(Argument.ArgType.output, ac_read, ac_write, ac_addr, ac_din).AddPort(Argument.ArgType.input, ac_dout, ac_vld, ac_serr, ac_derr);
		}

		@Override
		public List<Argument> getArguments() {
			return Utils.asListNonNull(clk);
		}
		@Override
		public List<Variable> getVariables() {
			// ac_din precedes ac_dout here, unlike the order in RWPkdIfc.getVariables.
			return Utils.asListNonNull(ac_read, ac_write, ac_addr, ac_din, ac_dout, ac_vld, ac_serr, ac_derr);
		}
		@Override
		public List<Parameter> getParameters() {
			return Utils.asListNonNull(AW, DW, LATENCY, NUMPRT);
		}
		
	}
}
