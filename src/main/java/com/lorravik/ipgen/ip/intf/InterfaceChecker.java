/*
 * Generates simulation-only Verilog checks for a memory model's ports by adding nodes to a VNode
 * tree. Each check builds a clocked always block whose if nodes print a $display message when a
 * port rule is broken. EmitCheckers1 places all checks inside one synopsys
 * translate_off/translate_on pair and calls the refresh, debug, per-port, port-capability,
 * read-data and type checks in turn. It skips the refresh and debug checks when the port spec
 * lacks those features. Counters needed across cycles (refresh interval, debug and functional idle
 * time, per-cycle port usage) are declared as Reg nodes next to the always blocks, and every
 * message is built through error or info, which share one $display format.
 */
package com.lorravik.ipgen.ip.intf;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.module.MMPorts;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.BaseVerilogNode;
import com.lorravik.ipgen.verilog.base.Blocks;
import com.lorravik.ipgen.verilog.base.Conditions;
import com.lorravik.ipgen.verilog.base.ForLoop;
import com.lorravik.ipgen.verilog.base.IfNode;
import com.lorravik.ipgen.verilog.base.MacroHold;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Reg;
import com.lorravik.ipgen.verilog.base.VLeafNode;
import com.lorravik.ipgen.verilog.base.VNode;
import com.lorravik.ipgen.verilog.base.VarArray;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.Addressible;
import com.lorravik.ipgen.verilog.port.CommonPort;
import com.lorravik.ipgen.verilog.port.DebugPort;
import com.lorravik.ipgen.verilog.port.MemoryPorts;
import com.lorravik.ipgen.verilog.port.PortCollection;
import com.lorravik.ipgen.verilog.port.ReadLikePort;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;

/**
 * All members are static, so the checkers are emitted through class methods and share the two
 * static settings below.
 */
public class InterfaceChecker {
    /**
     * Number of clock edges after a functional or debug access during which the other kind of
     * access is flagged; the same value is printed in those messages.
     */
    private static int controlDebugWindow = 10;
    /**
     * Bit width of the refresh counter and of the two idle counters.
     */
    private static int counterLenght = 32;
    /**
     * Adds every checker to v inside one translate_off/translate_on block, so synthesis tools skip
     * them while simulators run them. Refresh checks are emitted only when the spec has blocking
     * refresh, and debug timing checks only when it has a debug port. A null mmports only skips
     * the type checks.
     */
    @Deprecated
    public static void EmitCheckers1(VNode v, PortSpec ps, MemoryPorts ports,
            IP ip, MMPorts mmports) {
        MacroHold nonSyn = new MacroHold(
                new StringBuilder("synopsys translate_off"),
                new StringBuilder("synopsys translate_on"));
        // The macro block is attached to v before it is filled; every later check adds into nonSyn
        // rather than v.
        v.add(nonSyn);

        if (ps.hasBlockingRefresh())
            CheckRefresh(nonSyn, ps, ports, ip);

        if (ps.hasDbgPort())
            CheckDbg(nonSyn, ps, ports, ip);

        // These three run for every spec: unknown, range and control-conflict checks on each
        // addressable port including the debug port, the port-capability limit, and the read-data
        // reports.
        CheckAllPorts(nonSyn, ps, ports, ip);
        CheckPortCap(nonSyn, ps, ports, ip);
        EmitErrorCheckers(nonSyn, ps, ports, ip);

        /** Generate Type checkers */
        CheckTypePorts(nonSyn, ports.common, mmports);
    }

    /**
     * For each port collection, numbered T1, T2 and so on in list order, flags any command issued
     * while rst is high. Emits nothing when mmports is null.
     */
    private static void CheckTypePorts(VNode v, CommonPort common,
            MMPorts mmports) {
        if (mmports == null)
            return;

        Argument rst = common.rst;
        Argument clk = common.clk;

        // A single always block holds the if node of every collection.
        Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(clk);
        v.add(aap);
        int type = 1;
        for (PortCollection pc : mmports.portList) {
            String typeId = "T" + type;
            // UOR reduces each control wire to one bit, so a multi-bit control counts as active
            // when any bit is set. The OR of these bits over the collection's addressable ports is
            // the collection's command condition.
            List<Wire> uored = new LinkedList<Wire>();
            for (Addressible addresible : pc.getAllAddressible()) {
                for (Wire w : addresible.getControlPorts())
                    uored.add(Ops.UOR(w));
            }
            // Fires when rst and the collection's command condition are both high at a clock edge;
            // the type number only labels the message.
            aap.add(new IfNode(Conditions.AND(rst, Conditions.OR(uored
                    .toArray()))).add(error(new StringBuilder(typeId)
                    .append(" command invalidated, as ").append(rst)
                    .append(" is asserted."))));
            type++;
        }

    }

    /**
     * Chooses the simplest check the capability set allows. A single capability means every port
     * combination is legal, so nothing is emitted. Two capabilities of the form n reads or m
     * writes, or n counts or m accesses, describe two groups that must not be active together and
     * use the pairwise check; any other set falls through to the counting check.
     */
    private static void CheckPortCap(VNode v, PortSpec ps, MemoryPorts ports,
            IP ip) {
        PortCapability pc = ps.pc;
        if (pc.getPCs().size() == 1)
            return; /* All ports are supported */
        else if (pc.getPCs().size() == 2) {
            if (pc.form().equals(PortCapability.PC_FORM.nRormW)) {
                CheckPortCap_nXormY(ports.rports, ports.wports, v, ports);
                return;
            } else if (pc.form().equals(PortCapability.PC_FORM.nCormA)) {
                CheckPortCap_nXormY(ports.getCountPorts(),
                        ports.getAccessPorts(), v, ports);
                return;
            }
        }
        CheckPortCapGeneric(v, ps, ports, ip);
    }

    /**
     * Treats xports and yports as two groups that must not be active in the same cycle. Each
     * control of each x port gets its own if node, which fires when ready, any y-port control and
     * that x control are all high. Both arrays must be non-empty because the message names the
     * first port of each group; an empty one throws IpgenRuntimeException.
     */
    private static void CheckPortCap_nXormY(Addressible[] xports,
            Addressible[] yports, VNode v, MemoryPorts ports) {
        if (xports.length == 0 || yports.length == 0)
            throw new IpgenRuntimeException("Expected non empty array.");

        Argument ready = ports.common.ready;
        Argument clk = ports.common.clk;

        Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(clk);
        v.add(aap);

        // One condition per y port, each the OR of its controls, so OR-ing the list means any y
        // port is active.
        List<Conditions.Condition> yconds = new LinkedList<Conditions.Condition>();
        for (Addressible a : yports) {
            yconds.add(Conditions.OR(a.getControlPorts().toArray()));
        }
        for (Addressible a : xports) {
            for (Argument c : a.getControlPorts()) {
                aap.add(new IfNode(Conditions.AND(ready,
                        Conditions.OR(yconds.toArray()), c)).add(error(new StringBuilder().append(
                                xports[0].getPortName())
                        .append(" command invalidated, ").append(c)
                        .append(" signal high when ")
                        .append(yports[0].getPortName().toLowerCase())
                        .append(" is asserted"))));
            }
        }
    }

    /**
     * Counts how many ports of each kind issue a command in a cycle, and reports an error when no
     * single capability in the IP's set covers those counts. Example: with capabilities {2 reads,
     * 1 write} and {1 read, 2 writes}, a cycle with 2 reads and 2 writes breaks both and raises
     * the error. A cycle with 2 reads and 1 write fits the first capability and passes.
     */
    private static void CheckPortCapGeneric(VNode v, PortSpec ps,
            MemoryPorts ports, IP ip) {
        Argument ready = ports.common.ready;
        Argument clk = ports.common.clk;
        PortCapability portCap = ip.getPortCap();
        Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(clk);
        v.add(aap);
        int regSize = 32;
        Reg readReg = new Reg("readCnt", regSize);
        Reg writeReg = new Reg("writeCnt", regSize);
        Reg rwReg = new Reg("rwCnt", regSize);

        // A counter is declared and zeroed only for a port kind the capability has. The zeroing
        // comes first in the always block and uses assign, unlike the nonblocking updates
        // elsewhere, so the increments below build on it within the same cycle.
        if (portCap.numReadPorts() > 0) {
            readReg.declare(v);
            aap.add(readReg.assign(new Wire.TieLow(regSize)));
        }
        if (portCap.numWritePorts() > 0) {
            writeReg.declare(v);
            aap.add(writeReg.assign(new Wire.TieLow(regSize)));
        }
        if (portCap.numReadWritePorts() > 0) {
            rwReg.declare(v);
            aap.add(rwReg.assign(new Wire.TieLow(regSize)));
        }

        // A port adds exactly one to its counter when any of its controls is high, however many of
        // them are high.
        for (Addressible a : ports.rports) {
            aap.add(new IfNode(Conditions.OR(a.getControlPorts().toArray()))
                    .add(readReg.assign(Ops
                            .ADD(readReg, new Wire.TieHigh(1)))));
        }
        for (Addressible a : ports.wports) {
            aap.add(new IfNode(Conditions.OR(a.getControlPorts().toArray()))
                    .add(writeReg.assign(Ops.ADD(writeReg,
                            new Wire.TieHigh(1)))));
        }
        for (Addressible a : ports.rwports) {
            aap.add(new IfNode(Conditions.OR(a.getControlPorts().toArray()))
                    .add(rwReg
                            .assign(Ops.ADD(rwReg, new Wire.TieHigh(1)))));
        }

        /** Repeat same for Other types */
        EnumMap<PortCollection.OtherPortType, Reg> regMap = new EnumMap<PortCollection.OtherPortType, Reg>(
                PortCollection.OtherPortType.class);
        // Other port kinds get a counter named cnt_ plus the enum name, but only when the spec has
        // ports of that kind and the kind is addressable. Ports of such kinds are cast to
        // Addressible below.
        for (PortCollection.OtherPortType opt : PortCollection.OtherPortType.values()) {
            if (opt.getNumPorts(ps) > 0 && opt.isAddresible()) {
                Reg r = new Reg("cnt_" + opt.name(), regSize);
                r.declare(v);
                aap.add(r.assign(new Wire.TieLow(regSize)));
                // regMap keeps each counter so the capability comparison below can find it by
                // kind.
                regMap.put(opt,  r);

                for (AbstractPortBus apb : ports.portMap.get(opt)) {
                	Addressible a = (Addressible) apb;
                    aap.add(new IfNode(Conditions.OR(a.getControlPorts()
                            .toArray())).add((r.assign(Ops.ADD(r,
                            new Wire.TieHigh(1))))));

                }
            }

        }

        List<Conditions.Condition> pcConds = new LinkedList<Conditions.Condition>();
        // Limits come from each capability's own read, write, read-write and per-kind counts. They
        // are compared only for the kinds whose counters were declared above.
        for (PortCapability.PC pc : ip.getPortCap().getPCs()) {
            List<Conditions.Condition> portConds = new LinkedList<Conditions.Condition>();
            if (portCap.numReadPorts() > 0)
                portConds.add(Conditions.LTE(readReg, pc.getR()));
            if (portCap.numWritePorts() > 0)
                portConds.add(Conditions.LTE(writeReg, pc.getW()));
            if (portCap.numReadWritePorts() > 0)
                portConds.add(Conditions.LTE(rwReg, pc.getRw()));
            for (PortCollection.OtherPortType opt : PortCollection.OtherPortType.values()) {
                if (opt.getNumPorts(ps) > 0 && opt.isAddresible()) {
                    portConds.add(Conditions.LTE(regMap.get(opt),
                            opt.getNumPorts(pc)));
                }
            }
            // Each capability becomes NOT(all counts within its limits). AND-ing these over all
            // capabilities is true only when no capability fits the cycle.
            pcConds.add(Conditions.NOT(Conditions.AND(portConds.toArray())));
        }
        // Checked only while ready is high; the message includes the capability summary.
        aap.add(new IfNode(Conditions.AND(ready,
                Conditions.AND(pcConds.toArray()))).add(error(new StringBuilder(
                        "Port Ops invalidated. Port access can not be satisfied for "
                                + portCap.summary()))));
    }

    /**
     * Adds one always block with unknown-value, range and control-conflict checks for every
     * addressable port, the debug port included, each gated by ready.
     */
    private static void CheckAllPorts(VNode v, PortSpec ps, MemoryPorts ports, IP ip) {
        Argument ready = ports.common.ready;
        Argument clk = ports.common.clk;

        Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(clk);
        v.add(aap);

        for (Addressible addresible : ports.getAllAddressibleWithDbg()) {
            InvalidateControlAndAdress(addresible, aap, ready, ip);
        }
    }

    /**
     * Debug ports get the bank-aware checks from CheckDbgPortAddress. Other ports get three
     * checks: a control that is X, an address with an unknown bit while an address-using control
     * is high, and an address at or past the IP's word count while such a control is high.
     */
    private static void InvalidateControlAndAdress(Addressible addresible,
            VNode v, Argument ready, IP ip) {
        if (addresible instanceof DebugPort) {
            DebugPort dp = (DebugPort) addresible;
            CheckDbgPortAddress(dp, v, ready, ip);
        } else {
            for (Argument control : addresible.getControlPorts()) {
                v.add(new IfNode(Conditions.AND(ready, Conditions.CaseEQ(control, new Wire.TieX(1)))
                        ).add(error(new StringBuilder().append(addresible.getPortName())
                        .append(" command invalidated, ").append(control).append(
                                " signal is unknown"))));
            }

            // UXOR of the address is X when any bit is X or Z, so one case-equality against X
            // catches a partly unknown address.
            v.add(new IfNode(Conditions.AND(ready, Conditions.OR(addresible
                        .getAddrControlPorts().toArray()), Conditions.CaseEQ(Ops.UXOR(addresible.getAddrPort()), new Wire.TieX(1))))
                    .add(error(new StringBuilder().append(addresible.getPortName())
                            .append(" command invalidated, ").append(
                                    addresible.getAddrPort()).append(
                                    " is unknown"))));

            // Example: with 1024 words, an address of 1024 or more is flagged, and 1023 is the
            // last valid word.
            v.add(new IfNode(Conditions.AND(ready, Conditions.OR(addresible
                        .getAddrControlPorts().toArray()), Conditions.GTE(addresible.getAddrPort(),
                        ip.getWords())))
                    .add(error(new StringBuilder().append(addresible.getPortName())
                            .append(" command invalidated, ").append(
                                    addresible.getAddrPort()).append(
                                    " is out of range"))));
        }
        // Applies to debug and other ports alike. A port that is not multi-controlled and has
        // exactly two controls may raise only one at a time; with more than two controls,
        // IpgenRuntimeException is thrown.
        if (!addresible.multiControlled()) {
            List<Argument> controls = addresible.getControlPorts();
            if (controls.size() == 2) {
                Argument c1 = controls.get(0);
                Argument c2 = controls.get(1);
                v.add(new IfNode(Conditions.AND(ready, c1, c2)).add(error(new StringBuilder().append(
                        addresible.getPortName()).append(
                        " command invalidated, ").append(c1).append(
                        " signal high when ").append(c2).append(" is asserted"))));

            } else if (controls.size() > 2)
                throw new IpgenRuntimeException("Not supported yet.");
        }

    }

    /**
     * Checks the debug port's signals: unknown controls, controls raised without dbg_en, an
     * unknown address or refresh bank, and bank, address and refresh-bank ranges taken from the
     * cell debug info list.
     */
    private static void CheckDbgPortAddress(DebugPort dp, VNode v, Argument ready,
            IP ip) {
        for (Argument control : dp.getAllControlPorts()) {
            v.add(new IfNode(Conditions.AND(ready, Conditions.CaseEQ(control, new Wire.TieX(1))))
                    .add(error(new StringBuilder().append(dp.getPortName()).append(
                            " command invalidated, ").append(control).append(
                            " signal is unknown"))));
            // The reference comparison skips dbg_en itself, because the rule is that the other
            // controls need dbg_en high.
            if (control != dp.dbg_en)
                v.add(new IfNode(Conditions.AND(ready, control, Conditions.NOT(dp.dbg_en))).add(error(new StringBuilder().append(dp
                        .getPortName()).append(" command invalidated, ").append(
                        control).append(" signal is high when ").append(
                        dp.dbg_en).append(" signal is low."))));
        }

        v.add(new IfNode(Conditions.AND(ready, dp.dbg_en, Conditions.OR(dp
                .getAddrControlPorts().toArray()), Conditions.CaseEQ(Ops.UXOR(dp.getAddrPort()), new Wire.TieX(1))))
                .add(error(new StringBuilder().append(dp.getPortName()).append(
                        " command invalidated, ").append(dp.getAddrPort()).append(
                        " is unknown"))));

        // The refresh-bank checks apply only when the debug port has a dbg_refr signal.
        if (dp.dbg_refr != null)
            v.add(new IfNode(Conditions.AND(ready, dp.dbg_en, dp.dbg_refr, Conditions
                    .CaseEQ(Ops.UXOR(dp.dbg_rbnk), new Wire.TieX(1)))).add(error(new StringBuilder().append(dp.getPortName())
                    .append(" command invalidated, ").append(dp.dbg_rbnk)
                    .append(" is unknown"))));

        // Banks are numbered across the cell debug entries in list order, each entry taking count
        // consecutive banks. Example: counts 4 and 2 give banks 0-3 and 4-5, each range with its
        // own word and refresh-bank limits.
        List<IpgenInput.CellDBGInfo> infoList = ip.getMgi().getCellDbgInfo();
        int cellCountMin = 0;
        for (IpgenInput.CellDBGInfo dbgInfo : infoList) {
            // Inclusive last bank of this entry's range.
            int cellCountMax = cellCountMin + dbgInfo.count - 1;
            // Within this bank range, a debug address at or past the entry's word count is out of
            // range.
            v.add(new IfNode(Conditions.AND(
                    ready,
                    dp.dbg_en,
                    Conditions.OR(dp.getAddrControlPorts().toArray()),
                    Conditions.GTE(dp.dbg_bank, cellCountMin),
                    Conditions.LTE(dp.dbg_bank, cellCountMax),
                    Conditions.GTE(dp.dbg_addr,
                            dbgInfo.getWords())))
                    .add(error(new StringBuilder().append(dp.getPortName())
                            .append(" command invalidated, ")
                            .append(dp.getAddrPort())
                            .append(" is out of range. Expected value less than "
                                    + dbgInfo.getWords() + " for bank range "
                                    + cellCountMin + "-" + cellCountMax))));

            if (dp.dbg_refr != null) {
                // An entry with refresh banks bounds dbg_rbnk by that number; an entry with none
                // flags any debug refresh into its range.
                if (dbgInfo.getRefreshBanks().intValue() > 0) {
                    v.add(new IfNode(Conditions.AND(
                            ready,
                            dp.dbg_en,
                            dp.dbg_refr,
                            Conditions.GTE(dp.dbg_bank, cellCountMin),
                            Conditions.LTE(dp.dbg_bank, cellCountMax),
                            Conditions
                                    .GTE(dp.dbg_rbnk, dbgInfo.getRefreshBanks())))
                            .add(error(new StringBuilder().append(dp.getPortName())
                                    .append(" command invalidated, ")
                                    .append(dp.dbg_rbnk)
                                    .append(" is out of range. Expected value less than "
                                            + dbgInfo.getRefreshBanks()
                                            + " for bank range " + cellCountMin
                                            + "-" + cellCountMax))));
                } else {
                    v.add(new IfNode(Conditions.AND(
                            ready,
                            dp.dbg_en,
                            dp.dbg_refr,
                            Conditions.GTE(dp.dbg_bank, cellCountMin),
                            Conditions.LTE(dp.dbg_bank, cellCountMax)
                    ))
                            .add(error(new StringBuilder().append(dp.getPortName())
                                    .append(" command invalidated, ")
                                    .append(" Refresh is not supported for bank range "
                                            + cellCountMin
                                            + "-" + cellCountMax))));
                }
            }

            // After the loop, cellCountMin is the total bank count, 6 in the example above.
            cellCountMin = cellCountMax + 1;
        }

        // Any bank at or past that total is out of range when a debug control and an address-using
        // control are both high.
        v.add(new IfNode(Conditions.AND(ready, Conditions.OR(dp.getControlPorts().toArray()),
                Conditions.OR(dp.getAddrControlPorts().toArray()),
                Conditions.GTE(dp.dbg_bank, cellCountMin)))
                .add(error(new StringBuilder().append(dp.getPortName())
                        .append(" command invalidated, ")
                        .append(dp.dbg_bank)
                        .append(" is out of range"))));

    }

    /**
     * Functional and debug accesses must not fall within a few cycles of each
     * other.
     */
    private static void CheckDbg(MacroHold nonSyn, PortSpec ps,
            MemoryPorts ports, IP ip) {
        // Uses two countdown registers to track how recently a functional or a debug access
        // happened. It flags each kind of access that comes within controlDebugWindow edges of the
        // other kind. The counters and the checks share one always block.
        Argument ready = ports.common.ready;
        Argument clk = ports.common.clk;
        Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(clk);
        nonSyn.add(aap);

        // Both counters are declared inside the translate_off block, so they exist only in
        // simulation.
        Reg controldle = new Reg("func_idle_cycles", counterLenght).declare(nonSyn);
        Reg debugIdle = new Reg("dbg_idle_cycles", counterLenght).declare(nonSyn);

        // Controls of every port returned by getAllAddressible, OR-ed below as the functional
        // access condition.
        List<Argument> controls = new LinkedList<Argument>();
        for (Addressible a : ports.getAllAddressible())
            controls.addAll(a.getControlPorts());

        // While ready is low both counters are held at zero, so no window carries over from a
        // period before ready.
        IfNode ifNotReady = new IfNode(Conditions.NOT(ready));
        ifNotReady.add(
                controldle.assignNonBlocking(new Wire.TieLow(counterLenght)))
                .add(debugIdle.assignNonBlocking(new Wire.TieLow(counterLenght)));

        IfNode.ElseNode elseReady = ifNotReady.elseNode();
        // A functional access reloads its counter with the window; otherwise the counter counts
        // down by one to zero and stays there.
        IfNode ifControl = new IfNode(Conditions.OR(controls));
        ifControl.add(controldle
                .assignNonBlocking(new Wire.TieConst(controlDebugWindow)));
        ifControl.elseNode(Conditions.GT(controldle, 0)).add(
                controldle.assignNonBlocking(Ops.SUB(controldle,
                        new Wire.TieHigh(1))));
        elseReady.add(ifControl);

        // The debug counter follows the same reload-and-countdown pattern, driven by the debug
        // port's controls.
        IfNode ifdbg = new IfNode(Conditions.OR(ports.dbgport.getControlPorts()));
        ifdbg.add(debugIdle.assignNonBlocking(new Wire.TieConst(
                controlDebugWindow)));
        ifdbg.elseNode(Conditions.GT(debugIdle, 0)).add(
                debugIdle.assignNonBlocking(Ops.SUB(debugIdle,
                        new Wire.TieHigh(1))));
        elseReady.add(ifdbg);

        // The checks below are added after the counter updates in the same block. Because the
        // updates are nonblocking, the checks compare counter values from before this edge.
        // Example: a debug access at edge t loads 10, so a functional access at edges t+1 through
        // t+10 sees 10 down to 1 and is flagged; at t+11 it sees 0.
        aap.add(ifNotReady);

        /** Functional ports can not be accessed with in few clk period of dbg */
        for (Addressible addresible : ports.getAllAddressible())
            for (Argument control : addresible.getControlPorts())
                InvalidateForDbg(addresible.getPortName(), aap, control, ready,
                        debugIdle);

        // Same rule in the other direction: each debug control is checked against the functional
        // idle counter.
        for (Argument control : ports.dbgport.getControlPorts())
            InvalidateDbgForControl(aap, ready, control, controldle);

        // The counters do not yet reflect an access made at the current edge, so a functional and
        // a debug access in the same cycle needs this separate check.
        aap.add(new IfNode(Conditions.AND(ready, Conditions.OR(controls),
                Conditions.OR(ports.dbgport.getControlPorts())))
                .add(error(new StringBuilder("Debug command invalidated, debug signal high in the same cycle as functional access."))));
    }

    /** Debug access can not be accessed when control ops are accessed */
    private static void InvalidateDbgForControl(VNode v, Argument ready, Argument ctrl,
            Reg controldle) {
        // Any nonzero remaining functional window invalidates this debug control.
        v.add(new IfNode(Conditions.AND(ready, ctrl, Conditions.GT(controldle, 0)))
                .add(error(new StringBuilder("Debug command invalidated, ")
                        .append(ctrl)
                        .append(" signal high within " + controlDebugWindow
                                + " cycles of functional access."))));
    }

    /**
     * A functional control signal must not be high within the debug window
     * of a debug access.
     */
    private static void InvalidateForDbg(String cmdName, VNode v, Argument ctrl,
            Argument ready, Reg debugIdle) {

        // Fires for one functional control of the named port while debugIdle is nonzero.
        v.add(new IfNode(Conditions.AND(ready, ctrl, Conditions.GT(debugIdle, 0)))
                .add(error(new StringBuilder().append(cmdName).append(
                        " command invalidated, ").append(ctrl).append(
                        " signal high within " + controlDebugWindow
                                + " cycles of debug access."))));
    }

    /**
     * Counts number of clk cycles since last refresh. If refresh counter is
     * above certain threshold Error will be emitted. Also if any access ports
     * are accessed, access will be invalidated.
     */
    private static void CheckRefresh(VNode v, PortSpec ps, MemoryPorts ports, IP ip) {

        // The refresh frequency may be fractional; its floor is the integer threshold compared in
        // hardware.
        int refrFreq = (int) (Math.floor(ip.getRefreshFrequency()));
        Argument refr = ports.common.refr;
        Argument ready = ports.common.ready;

        // Counts cycles since the last refresh; its name is the refresh signal's name with a _cnt
        // suffix.
        Reg refrCounter = new Reg(refr.getName() + "_cnt", counterLenght).declare(v);
        // One-bit flag used only for half refresh and declared only in that case.
        Reg refrHf = new Reg(refr.getName() + "_hf", 1);

        Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(ports.common.clk);

        // Counter update order: reset while not ready, reset on a refresh, otherwise increment by
        // one each cycle.
        IfNode ifNode = new IfNode(Conditions.NOT(ready));
        ifNode.add(
                refrCounter.assignNonBlocking(new Wire.TieLow(counterLenght)));

        IfNode.ElseNode elseIf = ifNode.elseNode(Conditions.IfTrue(refr));
        elseIf.add(
                refrCounter.assignNonBlocking(new Wire.TieLow(counterLenght)));

        IfNode.ElseNode elseNode = ifNode.elseNode();
        elseNode.add(refrCounter.assignNonBlocking(Ops.ADD(refrCounter,
                new Wire.TieHigh(1))));

        // With half refresh, the flag is set while not ready. At each refresh it records whether
        // the interval that just ended was shorter than the floor threshold; refrCounter still
        // holds that interval's count when it is read.
        if (ip.hasHalfRefresh()) {
            refrHf.declare(v);
            ifNode.add(refrHf.assignNonBlocking(new Wire.TieHigh(1)));
            /* logic of calculating half refresh rate */
            elseIf.add(refrHf.assignNonBlocking(new Wire.Condn(Conditions.LT(refrCounter,
                    refrFreq))));
        }

        // The counter always block is added to v only after all of its branches are built.
        v.add(aap.add(ifNode));

        /* ----- Now Error checker logic ---- */
        aap = new Blocks.AlwaysAtPosedge(ports.common.clk);
        // A second always block holds the threshold errors and the checks on ports used during
        // refresh.
        v.add(aap);

        // Example with refresh frequency 7.5, so refrFreq is 7. After a short interval the flag
        // lets the counter reach 7+1 before the error, which reports 8 cycles. Otherwise the error
        // fires once the counter reaches 7 and reports 7 cycles.
        if (ip.hasHalfRefresh()) {
            aap.add(new IfNode(Conditions.AND(
                    refrHf,
                    Conditions.GTE(refrCounter, new StringBuilder().append(refrFreq).append("+1"))
                    ))
                .add(NotEnufRefresh((int) Math.ceil(ip.getRefreshFrequency()))));

            aap.add(new IfNode(Conditions.AND(
                    Conditions.NOT(refrHf),
                    Conditions.GTE(refrCounter, refrFreq)
                    )).add(NotEnufRefresh((int) Math.floor(ip.getRefreshFrequency()))));

        } else {
        // Without half refresh, a single threshold at the floor is used.
        aap.add(new IfNode(Conditions.AND(
                        Conditions.GTE(refrCounter, refrFreq)
                )).add(NotEnufRefresh((int) ip.getRefreshFrequency())));
        }
    // The port checks go into the same error block.
    HandlePortsForRefresh(aap, ps, ports, ip);
}

    /**
     * Message for a missing refresh, naming the cycle count given.
     */
    private static BaseVerilogNode NotEnufRefresh(int refrCount) {
        return error(new StringBuilder("No refresh in the last ")
                .append(refrCount).append(" cycles"));
    }

    /**
     * Flags each address-using control of every port from getAllAddressible that is high in the
     * same cycle as refresh while ready is high.
     */
    private static void HandlePortsForRefresh(VNode v, PortSpec ps, MemoryPorts ports, IP ip) {
        Argument refr = ports.common.refr;
        Argument ready = ports.common.ready;

        for (Addressible addresible : ports.getAllAddressible())
            for (Argument control : addresible.getAddrControlPorts())
                InvalidateForRefresh(addresible.getPortName(), v, control,
                        ready, refr);
    }

    /**
     * If refresh is asserted, and control is high error will be raised.
     */
    private static void InvalidateForRefresh(String cmdName, VNode v, Argument ctrl,
            Argument ready, Argument refr) {
        v.add(new IfNode(Conditions.AND(ready, refr, ctrl))
                .add(error(new StringBuilder().append(cmdName).append(
                        " command invalidated, ").append(ctrl).append(
                        " signal high when refresh is asserted"))));
    }

    /**
     * Builds an ERROR level $display statement.
     */
    public static BaseVerilogNode error(final StringBuilder str, final Object... objs) {
        // The message text goes inside the format string, so each %0x in it pairs, in order, with
        // the objs that follow $time.
        return display(str, "ERROR", objs);
    }

    /**
     * Overload that wraps a String in a StringBuilder.
     */
    public static BaseVerilogNode error(final String str, final Object... objs) {
        return error(new StringBuilder(str), objs);
    }

    /**
     * Same format at INFO level; used for the serr and derr reports.
     */
    private static BaseVerilogNode info(final StringBuilder str, final Object... objs) {
        return display(str, "INFO", objs);
    }

    /**
     * Builds a leaf Verilog node that prints as one $display call. The bracketed prefix shows the
     * level, a fixed tag, the module's hierarchical name through %m and the time through %0t,
     * which $time supplies. The objs follow as further arguments in order.
     */
    private static BaseVerilogNode display(final StringBuilder err, final String level, final Object[] objs) {
        return new VLeafNode(BaseVerilogNode.VNType.Block) {
            @Override
            public List<BaseVerilogNode> Expand(String prefix) {
                // A leaf node expands to itself only.
                return Utils.asList(new BaseVerilogNode[]{this});
            }

            @Override
            protected StringBuilder ToString() {
                StringBuilder ret = new StringBuilder(
                            "$display(\"[")
                        .append(level)
                        .append(":memoir:%m:%0t] ").append(err)
                        .append("\", $time");
                // Each object is written in its string form, separated by commas.
                for (Object obj : objs)
                    ret.append(", ").append(obj);
                ret.append(");");
                return ret;
            }
        };

    }


    /**
     * Reports read-data problems when the data comes out. Per-port shift registers delay each
     * read-like port's address by the IP latency, so each message can name the logical location
     * that was read.
     */
    public static void EmitErrorCheckers(VNode vnode, PortSpec ps, MemoryPorts ports, IP ip) {
        List<ReadLikePort> readLikePorts = ports.getAllReadLikePorts();
        // One delay array per read-like port. Index i in addrReg matches index i in readLikePorts
        // because both lists come from getAllReadLikePorts in order.
        List<VarArray.RegArray> addrReg = initAddrRegArray(vnode, ports, ip);
        Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(
                ports.common.clk);
        // The loop variable addr_i is declared in vnode; the loop steps through the array indices
        // starting at zero.
        ForLoop.ForVar fvar = new ForLoop.ForVar("addr_i", vnode);
        ForLoop f = new ForLoop(fvar).initzero().tillMax(ip.getLatency())
                .increment();
        // Index 0 samples the current address, and every other index takes the previous index's
        // value. All of these updates are nonblocking, so one edge shifts the whole array by one
        // place.
        IfNode ifNode = new IfNode(Conditions.EQ(fvar, 0));
        for (int i = 0; i < readLikePorts.size(); i++)
            ifNode.add(addrReg.get(i).get(0).assignNonBlocking(
                    readLikePorts.get(i).getAddrPort()));
        IfNode.ElseNode elseNode = ifNode.elseNode();
        for (int i = 0; i < readLikePorts.size(); i++)
            elseNode.add(
                    addrReg
                            .get(i)
                            .get(fvar)
                            .assignNonBlocking(
                                    addrReg.get(i).get(
                                            new StringBuilder().append(fvar)
                                                    .append("-1")))
                    );
        f.add(ifNode);
        aap.add(f);
        vnode.add(aap);

        /* Report using the delayed address registers */
        aap = new Blocks.AlwaysAtPosedge(ports.common.clk);
        // Example with latency 2: at edge t, before this edge's shift, index 1 holds the address
        // sampled at edge t-2. The report therefore names the address issued two cycles before the
        // data.
        for (int i = 0; i < readLikePorts.size(); i++) {
            ReadLikePort r = readLikePorts.get(i);
            // Only while valid is high. The data counts as unknown when its OR reduction is X,
            // which happens when no bit is 1 and at least one bit is X or Z.
            aap.add(new IfNode(
                    Conditions.AND(r.getValidPort(),
                            Conditions.CaseEQ(Ops.UOR(r.getDoutPort()),new Wire.TieX(1)))
                    )
                    .add(error(
                                new StringBuilder().append(r.getDoutPort())
                                        .append(" unknown for logical location 0x%0x; with ")
                                        .append(r.getPaddrPort())
                                        .append(" being 0x%0x"),
                                addrReg.get(i).get(ip.getLatency() - 1),
                                r.getPaddrPort())));
            // serr and derr produce only INFO messages, each with the delayed logical address and
            // the current paddr value.
            aap.add(new IfNode(Conditions.AND(r.getValidPort(),
                    r.getSerrPort()))
                    .add(info(new StringBuilder().append(r.getSerrPort())
                            .append(" asserted for logical location 0x%0x; with ")
                            .append(r.getPaddrPort()).append(" being 0x%0x"),
                            addrReg.get(i).get(ip.getLatency() - 1),
                            r.getPaddrPort())));
            aap.add(new IfNode(Conditions.AND(r.getValidPort(),
                    r.getDerrPort()))
                    .add(info(new StringBuilder().append(r.getDerrPort())
                            .append(" asserted for logical location 0x%0x; with ")
                            .append(r.getPaddrPort()).append(" being 0x%0x"),
                            addrReg.get(i).get(ip.getLatency() - 1),
                            r.getPaddrPort())));

        }
        vnode.add(aap);
    }

    /**
     * Creates and declares one array per read-like port, named after its address port with a
     * _delayed suffix, AW bits wide and latency entries deep.
     */
    private static List<VarArray.RegArray> initAddrRegArray(VNode vnode, MemoryPorts ports,
            IP ip) {
        List<VarArray.RegArray> ret = new LinkedList<VarArray.RegArray>();
        for (ReadLikePort r : ports.getAllReadLikePorts()) {
        	VarArray.RegArray ra = new VarArray.RegArray(
   					 r.getAddrPort().getName() + "_delayed",
   					 ip.getAW(),
   					 ip.getLatency());
   			 ra.declare(vnode);
   			 ret.add(ra);
        }
        return ret;
    }


}
