/*
 * Wraps a memory module so a debug port can drive its ports. The wrapped module is instantiated as
 * dwrap, and while this bank is selected for debug, the debug command, address and data replace
 * the functional ones on its ports. Only the first port able to carry each operation takes debug
 * traffic; later ports of that kind are held inactive during debug. Read data from the first
 * readable port feeds both the functional and the debug output, optionally through a register. A
 * shift register of debug reads raises the debug valid flag once the read latency has passed.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.Cell;
import com.lorravik.ipgen.ip.data.EmitInput;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.Blocks;
import com.lorravik.ipgen.verilog.base.Conditions;
import com.lorravik.ipgen.verilog.base.ForLoop;
import com.lorravik.ipgen.verilog.base.IfNode;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.PlaceHolder;
import com.lorravik.ipgen.verilog.base.Reg;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.VarArray;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.DebugPort;

import java.util.LinkedList;
import java.util.List;

//Cell dbg interface is going to be address based like GPIO.
//Write and Read ports will be exercised by dbg on provided address.
public class CellDbgWrap extends BaseMemoryModule {
    /**
     * Inner memory module whose ports are muxed between functional and debug traffic; StitchNode
     * instantiates it as dwrap.
     */
    private final BaseMemoryModule wrapped;
    private final Cell cell;
    /**
     * Instance name given to the read/write task generator; it matches the literal dwrap passed to
     * the StitchNode, so the tasks point at that same instance.
     */
    private static final String instName = "dwrap";
    /**
     * Command side of the debug port, possibly flopped; it is set in StitchDbg before HandleDbgVld
     * reads its dbg_read.
     */
    private DebugPort dbgCmdPort;

    public CellDbgWrap(String path, String name, Cell cell, EmitInput emitInput, BaseMemoryModule wrapped) {
        super(emitInput.getEmitType().getSubDirPath(path), name + emitInput.getEmitType().getSuffix(),
                new PortSpec(cell, AbstractPortBus.PD.IpLike, true, false), cell.getCell().getWords().intValue(),
                cell.getCell().getReadDelayCycles().getValue());
        this.wrapped = wrapped;
        this.cell = cell;
        // Stitching needs the ports, ps and LATENCY set up by the super constructor, so it runs
        // only after that call.
        StitchDbg(emitInput.getIsDbg());
        // Fast-init read/write tasks are added only for the real external emit type.
        if (emitInput.getEmitType() == EmitType.ExternReal && cell.getBankConfig().isFastInit())
            ModuleUtils.AddRWTasks(this, cell, instName);
    }

    private void StitchDbg(Boolean isDbg) {
        // flop down the command when configured.
        DebugPort dp = cell.getBankConfig().flopDbgCmd() ? ports.dbgport.flopCmd(this, ports.common.clk) : ports.dbgport;
        // dp carries the debug commands, possibly one clock late through flopCmd, while ndp is the
        // raw port that receives dbg_dout and dbg_vld.
        dbgCmdPort = dp;
        DebugPort ndp = ports.dbgport;
        // The DbgAutoInc placeholder's lazy wire supplies the value that dbg_bank is compared
        // with, so bank_en is high only when dbg_en is set and that value matches.
        var ph = new PlaceHolder(PlaceHolder.PlaceHolderType.DbgAutoInc);
        add(ph);
        Wire dbg_bnk_select = new Wire.Condn(Conditions.EQ(dp.dbg_bank, ph.getLazyWire()));
        Wire bank_en = new Wire("bank_en", 1).declare(this);

        add(bank_en.assign(Ops.AND(dp.dbg_en, dbg_bnk_select)));

        // Each flag turns true once a port of that kind has been wired for debug, and later ports
        // get tied-off values. An rw port sets all three, so with one rw port and two read ports,
        // debug uses only the rw port and both read ports are forced low during debug.
        boolean readDone = false, writeDone = false, rwDone = false, refrDone = false;
        var dbgen = Conditions.IfTrue(bank_en);
        var dwrap_dout_tmp = new Wire("dwrap_dout_tmp", ps.DW()).declare(this);
        dwrap_dout_tmp.setComplex();


        // Must come after dbgCmdPort is set above, because the valid pipeline samples
        // dbgCmdPort.dbg_read.
        HandleDbgVld(bank_en, isDbg);

        // With flopDbgMem, debug read data reaches dbg_dout one clock later, and HandleDbgVld adds
        // one pipeline stage to match.
        if (cell.getBankConfig().flopDbgMem()) {
            Reg dwrap_dout_reg = new Reg("dwrap_dout_reg", ps.DW());
            dwrap_dout_reg.declare(this);
            Blocks.AlwaysAtPosedge atpe = new Blocks.AlwaysAtPosedge(ports.common.clk);
            atpe.add(dwrap_dout_reg.assignNonBlocking(dwrap_dout_tmp));
            add(atpe);
            add(ndp.dbg_dout.assign(dwrap_dout_reg));
        } else {
            add(ndp.dbg_dout.assign(dwrap_dout_tmp));
        }

        StitchNode sn = new StitchNode(wrapped, "dwrap").add(wrapped.ports.common, ports.common);

        for (int j = 0; j < ports.rwports.length; ++j) {
            // dbgen.then selects the first value while bank_en is high and the functional signal
            // otherwise; for the first rw port that value is the debug command, and for later
            // ports getLowIf ties it to zero.
            sn.add(wrapped.ports.rwports[j].ren, dbgen.then(getLowIf(rwDone, dp.dbg_read), ports.rwports[j].ren))
                    .add(wrapped.ports.rwports[j].wen, dbgen.then(getLowIf(rwDone, dp.dbg_write), ports.rwports[j].wen))
                    .add(wrapped.ports.rwports[j].addr, dbgen.then(getLowIf(rwDone, dp.dbg_addr), ports.rwports[j].addr))
                    .add(wrapped.ports.rwports[j].din, dbgen.then(getLowIf(rwDone, dp.dbg_din), ports.rwports[j].din))
                    .add(wrapped.ports.rwports[j].dout, rwDone ? ports.rwports[j].dout : dwrap_dout_tmp);
            // Only the first port's functional dout is driven from the shared dwrap_dout_tmp;
            // later ports connect the wrapped dout directly to their own output.
            if (!rwDone)
                add(ports.rwports[j].dout.assign(dwrap_dout_tmp));
            // On the debug-carrying port, bw is driven all ones during debug.
            if (ports.ps.hasBitWritable())
                sn.add(wrapped.ports.rwports[j].bw, dbgen.then(getLowIf(rwDone, new Wire.TieHigh(ports.rwports[j].bw.size())), ports.rwports[j].bw));
            // Bank bits are taken from the debug address above the row address; for a 10-bit addr
            // port this is dbg_addr >> 10.
            if (ports.ps.hasBankAddress())
                sn.add(wrapped.ports.rwports[j].bank, dbgen.then(getLowIf(rwDone, Ops.RightShift(dp.dbg_addr, ports.rwports[j].addr.size())), ports.rwports[j].bank));
            // dwsn is the inverse case: it is driven low on the debug-carrying port and high on
            // ports that are held off.
            if (ports.ps.hasDWSN())
                sn.add(wrapped.ports.rwports[j].dwsn, dbgen.then(getHighIf(rwDone, new Wire.TieLow(ports.rwports[j].dwsn.size())), ports.rwports[j].dwsn));
            readDone = true;
            writeDone = true;
            rwDone = true;
        }
        for (int j = 0; j < ports.rports.length; ++j) {
            sn.add(wrapped.ports.rports[j].ren, dbgen.then(getLowIf(readDone, dp.dbg_read), ports.rports[j].ren));
            // When either side has a pseudobank, the read address is left out of the stitch.
            if (!wrapped.ports.ps.hasPseudobank() && !ports.ps.hasPseudobank())
                sn.add(wrapped.ports.rports[j].addr, dbgen.then(getLowIf(readDone, dp.dbg_addr), ports.rports[j].addr));
            // If an rw port already supplies debug data, read ports keep their own dout; otherwise
            // the first read port feeds dwrap_dout_tmp.
            sn.add(wrapped.ports.rports[j].dout, readDone ? ports.rports[j].dout : dwrap_dout_tmp);
            if (!readDone)
                add(ports.rports[j].dout.assign(dwrap_dout_tmp));
            if (ports.ps.hasBankAddress())
                sn.add(wrapped.ports.rports[j].bank, dbgen.then(getLowIf(readDone, Ops.RightShift(dp.dbg_addr, ports.rports[j].addr.size())), ports.rports[j].bank));
            if (ports.ps.hasDWSN())
                sn.add(wrapped.ports.rports[j].dwsn, dbgen.then(getHighIf(readDone, new Wire.TieLow(ports.rports[j].dwsn.size())), ports.rports[j].dwsn));
            readDone = true;
        }
        // Write ports carry debug writes only when there is no rw port; they have no dout to
        // share.
        for (int j = 0; j < ports.wports.length; ++j) {
            sn.add(wrapped.ports.wports[j].wen, dbgen.then(getLowIf(writeDone, dp.dbg_write), ports.wports[j].wen))
                    .add(wrapped.ports.wports[j].addr, dbgen.then(getLowIf(writeDone, dp.dbg_addr), ports.wports[j].addr))
                    .add(wrapped.ports.wports[j].din, dbgen.then(getLowIf(writeDone, dp.dbg_din), ports.wports[j].din));
            if (ports.ps.hasBitWritable())
                sn.add(wrapped.ports.wports[j].bw, dbgen.then(getLowIf(writeDone, new Wire.TieHigh(ports.wports[j].bw.size())), ports.wports[j].bw));
            if (ports.ps.hasBankAddress())
                sn.add(wrapped.ports.wports[j].bank, dbgen.then(getLowIf(writeDone, Ops.RightShift(dp.dbg_addr, ports.wports[j].addr.size())), ports.wports[j].bank));
            if (ports.ps.hasDWSN())
                sn.add(wrapped.ports.wports[j].dwsn, dbgen.then(getHighIf(writeDone, new Wire.TieLow(ports.wports[j].dwsn.size())), ports.wports[j].dwsn));
            writeDone = true;
        }

        for (int j = 0; j < ports.refrPorts.length; ++j) {
            // Only the first refresh port takes dbg_refr and dbg_rbnk; later refresh ports are
            // held low during debug.
            sn.add(wrapped.ports.refrPorts[j].refresh, dbgen.then(getLowIf(refrDone, dp.dbg_refr), ports.refrPorts[j].refresh))
                    .add(wrapped.ports.refrPorts[j].bank, dbgen.then(getLowIf(refrDone, dp.dbg_rbnk), ports.refrPorts[j].bank));
            refrDone = true;
        }

        // gports are connected one to one, with no debug mux.
        sn.add(wrapped.ports.gports, ports.gports, null);

        add(sn);
    }

    /**
     * Builds a shift register of debug read commands whose last stage drives dbg_vld. With LATENCY
     * 2 and flopDbgMem set, effectiveLatency is 3: a read enters stage 0 at a clock edge, moves to
     * stages 1 and 2 on the next two edges, and stage 2 drives dbg_vld.
     */
    private void HandleDbgVld(Wire dbg_en, Boolean isDbg) {
        // Capture Debug Read operations for setting Vld.
        // We will have to buffer Debug reads till LATENCY to sample the output at right time.

        int effectiveLatency = LATENCY.intValue() + (cell.getBankConfig().flopDbgMem() ? 1 : 0);

        VarArray.RegArray read_reg = new VarArray.RegArray("dbg_read_reg", 1, effectiveLatency);
        read_reg.declare(this);

        Blocks.AlwaysAtPosedge atpe = new Blocks.AlwaysAtPosedge(ports.common.clk);
        var var = new ForLoop.ForVar("i", atpe);
        var f = new ForLoop(var).initzero().tillMax(effectiveLatency).increment();
        // Stage 0 samples bank_en AND dbg_read, and each higher stage copies the one below;
        // non-blocking assignments make all stages shift together.
        IfNode ifNode = new IfNode(Conditions.GT(var, 0));
        IfNode.ElseNode elseNode = ifNode.elseNode();
        ifNode.add(read_reg.get(var).assignNonBlocking(read_reg.get(var + "-1")));
        elseNode.add(read_reg.get(var).assignNonBlocking(Ops.AND(dbg_en, dbgCmdPort.dbg_read)));
        f.add(ifNode);
        atpe.add(f);

        // A null isDbg is treated like true; only an explicit false leaves out the pipeline and
        // the dbg_vld assignment.
        if (isDbg == null) {
            add(atpe);
            add(ports.dbgport.dbg_vld.assign(read_reg.get(effectiveLatency - 1)));
        } else if (isDbg) {
            add(atpe);
            add(ports.dbgport.dbg_vld.assign(read_reg.get(effectiveLatency - 1)));
        }
    }

    /**
     * Returns a tie-low wire of w's width when b is true, otherwise w itself; this is how ports
     * after the first are disabled during debug.
     */
    private Wire getLowIf(boolean b, Wire w) {
        if (b) return new Wire.TieLow(w.size());
        return w;
    }

    /**
     * Same as getLowIf but ties high, used for dwsn on ports that are held off.
     */
    private Wire getHighIf(boolean b, Wire w) {
        if (b) return new Wire.TieHigh(w.size());
        return w;
    }

    @Override
    public boolean canExpand() {
        return true;
    }

    @Override
    public List<Parameter> getParameters() {
        return new LinkedList<>();
    }

}
