/*
 * Models a debug access port of a generated Verilog block as input and output wires sized from a
 * DebugPortSpec, and emits the Verilog that connects or registers them. A port is stitched
 * one-to-one to another DebugPort, tied off with StitchNull, or fanned out to several sub-ports
 * with StitchMultiple. StitchMultiple sends the command inputs to every sub-port and merges their
 * returned valid and data into this port's outputs, optionally through a clocked stage. flopIn and
 * flopCmd put a register stage on the inputs and return a new DebugPort for later stitching. The
 * refresh pair dbg_refr and dbg_rbnk may be null, and the stitch and flop methods check for that
 * before using them.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Blocks;
import com.lorravik.ipgen.verilog.base.Conditions;
import com.lorravik.ipgen.verilog.base.IfNode;
import com.lorravik.ipgen.verilog.base.InputWire;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.OutputWire;
import com.lorravik.ipgen.verilog.base.Reg;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.VNode;
import com.lorravik.ipgen.verilog.base.Wire;

import java.util.LinkedList;
import java.util.List;

public class DebugPort extends AbstractPort implements Addressible {

    public final InputWire dbg_en;
    public final InputWire dbg_read;
    public final InputWire dbg_write;
    public final InputWire dbg_addr;
    public final InputWire dbg_bank;
    public final InputWire dbg_din;
    /**
     * The outputs are not final so flopIn can point the flopped copy's outputs back at this port's
     * own output wires, which leaves the response path unregistered.
     */
    public OutputWire dbg_dout;
    public OutputWire dbg_vld;
    public final InputWire dbg_refr;
    public final InputWire dbg_rbnk;

    /**
     * The spec and flag are kept so flopIn and flopCmd can build a copy with the same widths and
     * the same refresh wiring.
     */
    private final PortSpec.DebugPortSpec dbgSpec;
    private final boolean declareAllPorts;

    public DebugPort(String prefix, PortSpec.DebugPortSpec dbgSpec, boolean declareAllPorts) {
        super(prefix, null);
        this.dbgSpec = dbgSpec;
        this.declareAllPorts = declareAllPorts;

        // Widths from the spec size the multi-bit wires: AW for dbg_addr, DW for dbg_din and
        // dbg_dout, BW for dbg_bank and RW for dbg_rbnk, while the strobes are one bit.
        Number AW = dbgSpec.getDBGAW();
        Number DW = dbgSpec.getDBGDW();
        Number BW = dbgSpec.getDBGBW();
        Number RW = dbgSpec.getDBGRW();

        dbg_en = new InputWire(1, fixW("dbg_en"), "dbg_en", Argument.DebugType.dbgEn);
        dbg_read = new InputWire(1, fixW("dbg_read"), "dbg_read", Argument.DebugType.dbgRead);
        dbg_write = new InputWire(1, fixW("dbg_write"), "dbg_write", Argument.DebugType.dbgWrite);
        dbg_addr = new InputWire(AW, fixW("dbg_addr"), "dbg_addr", Argument.DebugType.dbgAddr);
        dbg_bank = new InputWire(BW, fixW("dbg_bank"), "dbg_bank", Argument.DebugType.dbgBank);
        dbg_din = new InputWire(DW, fixW("dbg_din"), "dbg_din", Argument.DebugType.dbgdIn);
        dbg_vld = new OutputWire(1, fixW("dbg_vld"), "dbg_vld", Argument.DebugType.dbgVld);
        dbg_dout = new OutputWire(DW, fixW("dbg_dout"), "dbg_dout", Argument.DebugType.dbgdOut);
        // Refresh ports exist only with refresh support or when all ports are declared
        dbg_refr = (!dbgSpec.hasRefresh && declareAllPorts == false) ? null : new InputWire(1, fixW("dbg_refr"), "dbg_refr", Argument.DebugType.dbgRefr);
        // This uses the same condition as dbg_refr, so the two refresh wires are always both
        // present or both null.
        dbg_rbnk = (!dbgSpec.hasRefresh && declareAllPorts == false) ? null : new InputWire(RW, fixW("dbg_rbnk"), "dbg_rbnk", Argument.DebugType.dbgRBnk);
    }

    public DebugPort(String prefix, PortSpec ps)
    {
        this(prefix, ps.getDebugSpec(),ps.hasAllPortsDeclared());
    }

    @Override
    public List<Argument> getArguments() {
        // The refresh wires may be null here, which is why the non-null list helper is used.
        return Utils.asListNonNull(dbg_en, dbg_read, dbg_write, dbg_addr, dbg_din,
                                   dbg_dout, dbg_bank, dbg_vld, dbg_refr, dbg_rbnk);
    }

    /**
     * Connects each wire of this port to the same-named wire of the given port on sn and returns
     * sn. The refresh pair is connected only when both sides have it, so a port with refresh can
     * be stitched to one without refresh.
     */
    public StitchNode Stitch(StitchNode sn, DebugPort DebugPort)
    {
        setStitched();

        sn.add(dbg_en,    DebugPort.dbg_en)
          .add(dbg_read,  DebugPort.dbg_read)
          .add(dbg_write, DebugPort.dbg_write)
          .add(dbg_addr,  DebugPort.dbg_addr)
          .add(dbg_din,   DebugPort.dbg_din)
          .add(dbg_dout,  DebugPort.dbg_dout)
          .add(dbg_bank,  DebugPort.dbg_bank)
          .add(dbg_vld,   DebugPort.dbg_vld);

        if (dbg_refr != null && DebugPort.dbg_refr != null) {
            sn.add(dbg_refr, DebugPort.dbg_refr);
        }
        if (dbg_rbnk != null && DebugPort.dbg_rbnk != null) {
            sn.add(dbg_rbnk, DebugPort.dbg_rbnk);
        }

        return sn;
    }

    @Override
    public StitchNode StitchNull(StitchNode sn)
    {
        setStitched();

        // The single-bit strobes are tied low so the unused port never issues a command; the buses
        // and outputs are given null instead.
        sn.add(dbg_en,    new Wire.TieLow(1))
          .add(dbg_read,  new Wire.TieLow(1))
          .add(dbg_write, new Wire.TieLow(1))
          .add(dbg_addr,  null)
          .add(dbg_dout,  null)
          .add(dbg_din,   null)
          .add(dbg_bank,  null)
          .add(dbg_vld,   null);

        if (dbg_refr != null) {
            // The refresh strobe is tied low like the other strobes, and the refresh bank, like
            // the other buses, gets null.
            sn.add(dbg_refr, new Wire.TieLow(1));
        }
        if (dbg_rbnk != null) {
            sn.add(dbg_rbnk, null);
        }

        return sn;
    }

    @Override
    public Argument getAddrPort() { return dbg_addr; }

    @Override
    public List<Argument> getControlPorts() {
        // Only the enable counts as a plain control; read and write are reported by
        // getAddrControlPorts as the strobes that qualify the address.
        return Utils.asListNonNull(dbg_en);
    }

    @Override
    public List<Argument> getAddrControlPorts() {
        return Utils.asListNonNull(dbg_read, dbg_write);
    }

    public List<Argument> getAllControlPorts() {
        // The refresh strobe is included when present, but dbg_rbnk is not, because it is a bus
        // rather than a strobe.
        return Utils.asListNonNull(dbg_en, dbg_read, dbg_write, dbg_refr);
    }

    @Override
    public boolean multiControlled() {
        return true;
    }

    public void StitchMultiple(List<Utils.Pair<StitchNode, DebugPort>> args, VNode parent)
    {
        // Without flopout no clock is needed, so null is passed for clk.
        StitchMultiple(args, parent, false, null);
    }

    private final boolean stitchMultiple = false;

    /**
     * Each non-null sub-port gets this port's inputs and private temporary valid and data wires,
     * and an always_comb block then merges those into this port's outputs. With flopout the merged
     * result passes through a posedge register, adding one cycle of latency.
     */
    public void StitchMultiple(List<Utils.Pair<StitchNode, DebugPort>> args, VNode parent, boolean flopout, Wire clk)
    {

        // The clocked stage needs a clock, so this precondition is checked before any wire is
        // declared.
        if (flopout && clk == null) {
            throw new RuntimeException("Clk cannot be null for flopout");
        }

        List<Wire> doutList = new LinkedList<>();
        List<Wire> vldList = new LinkedList<>();

        for (Utils.Pair<StitchNode, DebugPort> p : args) {
            StitchNode sn = p.first();
            DebugPort arg = p.second();
            // A null sub-port gets no wires and adds nothing to the merge.
            if (arg == null) {
                continue;
            }
            arg.setStitched();

            // The temporary wires are named from the instance name so that each sub-port gets its
            // own distinct valid and data wire in parent.
            Wire dbg_vld_tmp = dbg_vld.newWire(sn.instanceName + "_tmp").declare(parent);
            Wire dbg_dout_tmp = dbg_dout.newWire(sn.instanceName + "_tmp").declare(parent);

            sn.add(arg.dbg_en,    dbg_en)
              .add(arg.dbg_read,  dbg_read)
              .add(arg.dbg_write, dbg_write)
              .add(arg.dbg_addr,  dbg_addr)
              .add(arg.dbg_din,   dbg_din)
              .add(arg.dbg_bank,  dbg_bank)
              .add(arg.dbg_vld,   dbg_vld_tmp)
              .add(arg.dbg_dout,  dbg_dout_tmp);

            if (dbg_refr != null && arg.dbg_refr != null) {
                sn.add(arg.dbg_refr, dbg_refr);
            }
            if (dbg_rbnk != null && arg.dbg_rbnk != null) {
                sn.add(arg.dbg_rbnk, dbg_rbnk);
            }

            doutList.add(dbg_dout_tmp);
            vldList.add(dbg_vld_tmp);
        }

        // If every entry was null nothing further is emitted, and this method leaves dbg_vld and
        // dbg_dout undriven.
        if (vldList.isEmpty()) {
            return;
        }

        Reg dbg_vld_reg = dbg_vld.newReg("reg").declare(parent);
        Reg dbg_dout_reg = dbg_dout.newReg("reg").declare(parent);

        // OR together the data of every sub-port whose valid is set
        Blocks.AlwaysComb ac = new Blocks.AlwaysComb();
        // Data is first set to zero so that every path through the block assigns it. The OR steps
        // below then build on that zero.
        ac.add(dbg_dout_reg.assign(new Wire.TieLow(dbg_dout_reg.size())));
        // The merged valid is high when any sub-port's valid is high.
        ac.add(dbg_vld_reg.assign(Ops.OR(vldList.toArray(new Wire[0]))));

        // Each valid sub-port ORs its data into the register. For example, with valids 1 and 0 and
        // data 0x5 and 0x9 the result is 0x5; with both valid it is 0x5 | 0x9 = 0xD.
        for (int i = 0; i < vldList.size(); i++) {
            IfNode ifnode = new IfNode(Conditions.IfTrue(vldList.get(i)));
            ifnode.add(dbg_dout_reg.assign(Ops.OR(dbg_dout_reg, doutList.get(i))));
            ac.add(ifnode);
        }

        parent.add(ac);

        if (flopout) {
            Reg dbg_vld_flop = dbg_vld.newReg("flop").declare(parent);
            Reg dbg_dout_flop = dbg_dout.newReg("flop").declare(parent);

            Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(clk);
            aap.add(dbg_vld_flop.assignNonBlocking(dbg_vld_reg));
            aap.add(dbg_dout_flop.assignNonBlocking(dbg_dout_reg));

            parent.add(aap);
            parent.add(dbg_vld.assign(dbg_vld_flop));
            parent.add(dbg_dout.assign(dbg_dout_flop));

        } else {

            parent.add(dbg_vld.assign(dbg_vld_reg));
            parent.add(dbg_dout.assign(dbg_dout_reg));
        }

    }

    @Override
    public String getPortName()
    {
        return "Debug";
    }

    /**
     * Registers every input, including the refresh wires when present, into fin_reg_ registers on
     * the clock's rising edge. It then drives a new port's inputs from those registers. The new
     * port's outputs are this port's own outputs, so only the command path gains a cycle.
     */
    public DebugPort flopIn(VNode parent, InputWire clk) {
        Reg reg_dbg_en = new Reg("fin_reg_" + dbg_en.getName(), dbg_en.size()).declare(parent);
        Reg reg_dbg_read = new Reg("fin_reg_" + dbg_read.getName(), dbg_read.size()).declare(parent);
        Reg reg_dbg_write = new Reg("fin_reg_" + dbg_write.getName(), dbg_write.size()).declare(parent);
        Reg reg_dbg_addr = new Reg("fin_reg_" + dbg_addr.getName(), dbg_addr.size()).declare(parent);
        Reg reg_dbg_bank = new Reg("fin_reg_" + dbg_bank.getName(), dbg_bank.size()).declare(parent);
        Reg reg_dbg_din = new Reg("fin_reg_" + dbg_din.getName(), dbg_din.size()).declare(parent);
        Reg reg_dbg_refr = (dbg_refr != null) ? new Reg("fin_reg_" + dbg_refr.getName(), dbg_refr.size()).declare(parent) : null;
        Reg reg_dbg_rbnk = (dbg_rbnk != null) ? new Reg("fin_reg_" + dbg_rbnk.getName(), dbg_rbnk.size()).declare(parent) : null;

        DebugPort flopped = new DebugPort(fix("fin"), this.dbgSpec, this.declareAllPorts);

        flopped.dbg_vld = this.dbg_vld;
        flopped.dbg_dout = this.dbg_dout;

        // Only the input wires of the new port are declared in parent; its outputs are this port's
        // wires, assigned just above.
        for (Argument a : flopped.getArguments()) {
            if (a.getArgType() == Argument.ArgType.input) {
                a.declare(parent);
            }
        }

        Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(clk);
        aap.add(reg_dbg_en.assignNonBlocking(dbg_en));
        aap.add(reg_dbg_read.assignNonBlocking(dbg_read));
        aap.add(reg_dbg_write.assignNonBlocking(dbg_write));
        aap.add(reg_dbg_addr.assignNonBlocking(dbg_addr));
        aap.add(reg_dbg_bank.assignNonBlocking(dbg_bank));
        aap.add(reg_dbg_din.assignNonBlocking(dbg_din));
        if (dbg_refr != null) {
            aap.add(reg_dbg_refr.assignNonBlocking(dbg_refr));
        }
        if (dbg_rbnk != null) {
            aap.add(reg_dbg_rbnk.assignNonBlocking(dbg_rbnk));
        }

        parent.add(aap);
        parent.add(flopped.dbg_en.assign(reg_dbg_en));
        parent.add(flopped.dbg_read.assign(reg_dbg_read));
        parent.add(flopped.dbg_write.assign(reg_dbg_write));
        parent.add(flopped.dbg_addr.assign(reg_dbg_addr));
        parent.add(flopped.dbg_bank.assign(reg_dbg_bank));
        parent.add(flopped.dbg_din.assign(reg_dbg_din));
        if (dbg_refr != null) {
            parent.add(flopped.dbg_refr.assign(reg_dbg_refr));
        }
        if (dbg_rbnk != null) {
            parent.add(flopped.dbg_rbnk.assign(reg_dbg_rbnk));
        }

        return flopped;
    }

    /**
     * Registers the six command inputs into fcmd_reg_ registers and drives a new port's matching
     * inputs from them. Unlike flopIn, the refresh wires are not registered, and the new port
     * keeps the output wires built by its own constructor.
     */
    public DebugPort flopCmd(VNode parent, InputWire clk) {
        Reg reg_dbg_en = new Reg("fcmd_reg_" + dbg_en.getName(), dbg_en.size()).declare(parent);
        Reg reg_dbg_read = new Reg("fcmd_reg_" + dbg_read.getName(), dbg_read.size()).declare(parent);
        Reg reg_dbg_write = new Reg("fcmd_reg_" + dbg_write.getName(), dbg_write.size()).declare(parent);
        Reg reg_dbg_addr = new Reg("fcmd_reg_" + dbg_addr.getName(), dbg_addr.size()).declare(parent);
        Reg reg_dbg_bank = new Reg("fcmd_reg_" + dbg_bank.getName(), dbg_bank.size()).declare(parent);
        Reg reg_dbg_din = new Reg("fcmd_reg_" + dbg_din.getName(), dbg_din.size()).declare(parent);

        DebugPort flopped = new DebugPort(fix("fcmd"), this.dbgSpec, this.declareAllPorts);

        // Every input of the new port is declared in parent, including its refresh wires when the
        // spec gives them.
        for (Argument a : flopped.getArguments()) {
            if (a.getArgType() == Argument.ArgType.input) {
                a.declare(parent);
            }
        }

        Blocks.AlwaysAtPosedge atpe = new Blocks.AlwaysAtPosedge(clk);
        atpe.add(reg_dbg_en.assignNonBlocking(dbg_en));
        atpe.add(reg_dbg_read.assignNonBlocking(dbg_read));
        atpe.add(reg_dbg_write.assignNonBlocking(dbg_write));
        atpe.add(reg_dbg_addr.assignNonBlocking(dbg_addr));
        atpe.add(reg_dbg_bank.assignNonBlocking(dbg_bank));
        atpe.add(reg_dbg_din.assignNonBlocking(dbg_din));

        parent.add(atpe);
        parent.add(flopped.dbg_en.assign(reg_dbg_en));
        parent.add(flopped.dbg_read.assign(reg_dbg_read));
        parent.add(flopped.dbg_write.assign(reg_dbg_write));
        parent.add(flopped.dbg_addr.assign(reg_dbg_addr));
        parent.add(flopped.dbg_bank.assign(reg_dbg_bank));
        parent.add(flopped.dbg_din.assign(reg_dbg_din));

        return flopped;
    }

    @Override
    public boolean isRangeBound() {
        return true;
    }

    @Override
    public Argument getBankAddrPort() {
        // Bank and row lookups are not supported through this interface and throw instead of
        // returning a wire.
        throw new RuntimeException("Bank Address Not defined for this Port Type");
    }

    @Override
    public Argument getRowAddrPort() {
        throw new RuntimeException("Row Address Not defined for this Port Type");
    }

}
