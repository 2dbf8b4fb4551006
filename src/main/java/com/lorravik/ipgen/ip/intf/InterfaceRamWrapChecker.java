/*
 * Emits Verilog assertion nodes into v that check how each memory port bus is driven. For every
 * bus it picks a sampling clock and writes a header comment. It then adds checks in a fixed order:
 * control signals for unknowns, then the address (unknown, range and conflicting controls), then
 * read data, then write data. Each check is built with InterfaceAssertChecker.Assert, given a
 * condition and a failure message, and appended to v in bus order.
 */
package com.lorravik.ipgen.ip.intf;

import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.module.MMPorts;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Conditions;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.VLeafNode;
import com.lorravik.ipgen.verilog.base.VNode;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.Addressible;
import com.lorravik.ipgen.verilog.port.IControlledPort;
import com.lorravik.ipgen.verilog.port.MemoryPorts;
import com.lorravik.ipgen.verilog.port.ReadLikePort;
import com.lorravik.ipgen.verilog.port.ReadPort;
import com.lorravik.ipgen.verilog.port.WriteLikePort;
import com.lorravik.ipgen.verilog.port.WritePort;

import java.util.List;

public class InterfaceRamWrapChecker {
        
        /**
         * Entry point; the work is delegated to CheckAllPorts with the same node, spec, ports, IP
         * and parameters.
         */
        public static void EmitCheckers(VNode v, PortSpec ps, MemoryPorts ports, IP ip, MMPorts mmports, List<Parameter> params) {
                CheckAllPorts(v, ps, ports, ip, params);
        }

        private static void CheckAllPorts(VNode v, PortSpec ps, MemoryPorts ports, IP ip, List<Parameter> params) {

                for (AbstractPortBus p : ports.getAllPortBuses()) {

                        final Argument clk;
                        // With separate clocks, read buses sample on rd_clk and write buses on
                        // wr_clk, and any other bus type throws; without separate clocks every bus
                        // samples on the shared common clk.
                        if (ps.rtlcap.isSepclock()) {
                                if (p instanceof ReadPort) {
                                        clk = ((ReadPort) p).rd_clk;
                                } else if (p instanceof WritePort) {
                                        clk = ((WritePort) p).wr_clk;
                                } else {
                                        throw new RuntimeException("Can't determine separate clock port for " + p.getPortName());
                                }
                        } else {
                                clk = ports.common.clk;
                        }
                        // The header is emitted for every bus, even one that matches none of the
                        // interfaces below and so gets no assertions.
                        v.add(new VLeafNode.StringNode("//Interface Check for " + p.getPortName() + " port."));
                        // These tests are independent, not else-if, so a bus implementing several
                        // interfaces gets every matching check; a bus that is both ReadLikePort
                        // and WriteLikePort gets both the read and the write checker.
                        if (p instanceof IControlledPort) {
                                InvalidateControl((IControlledPort) p, v, ip, ports, clk);
                        }
                        if (p instanceof Addressible) {
                                InvalidateAddress((Addressible)p, v, ip, ports, clk);      
                        }
                        if (p instanceof ReadLikePort) {
                                EmitReadChecker(v, ports, ip, (ReadLikePort)p, clk);
                        }
                        if (p instanceof WriteLikePort) {
                                EmitWriteChecker(v, ports, ip, (WriteLikePort)p, clk);
                        }
                }
        
        }

        /**
         * Adds one assertion per control signal. The condition is a case-inequality against a
         * 1-bit X, so it fails when that signal is X, and the message names the bus and the
         * signal.
         */
        private static void InvalidateControl(IControlledPort controlled, VNode v, IP ip, MemoryPorts ports, Argument clk) {
                for (Argument control : controlled.getControlPorts()) {
                        v.add(InterfaceAssertChecker.Assert(
                                "unknown_check", control,
                                null, clk)
                                .setCondition(Conditions.CaseNQ(control, new Wire.TieX(1)))
                                .setFailStatement(InterfaceAssertChecker.error(controlled.getPortName() + " command " +
                                                "invalidated, " + control + " signal is unknown")));

                }
        }

        /**
         * The unknown check runs only in cycles where at least one address control is high (the OR
         * feeds the implication). The reduction XOR of the address is X when any address bit is X
         * or Z, so one comparison covers every bit.
         */
        private static void InvalidateAddress(Addressible addresible, VNode v, IP ip, MemoryPorts ports, Argument clk) {
                v.add(InterfaceAssertChecker.Assert(
                        "unknown_check", addresible.getAddrPort(),
                        null, clk)
                        .setCondition(Conditions.ImpliesArrow(Conditions.OR(addresible.getAddrControlPorts().toArray()), Conditions.CaseNQ(Ops.UXOR(addresible.getAddrPort()), new Wire.TieX(1))))
                        .setFailStatement(InterfaceAssertChecker.error(addresible.getPortName() + " command " +
                                        "invalidated, " + addresible.getAddrPort() + " is unknown")));

                // Only range-bound buses get a bound check: while a control is asserted the
                // address must be below ip.getWords(). With 1024 words, address 1023 passes and
                // 1024 fails.
                if (addresible.isRangeBound()) {
                        v.add(InterfaceAssertChecker.Assert(
                                "range_check", addresible.getAddrPort(),
                                null, clk)
                                .setCondition(Conditions.ImpliesArrow(Conditions.OR(addresible.getAddrControlPorts().toArray()), Conditions.LT(addresible.getAddrPort(), ip.getWords())))
                                .setFailStatement(InterfaceAssertChecker.error(addresible.getPortName() + " command " +
                                                "invalidated, " + addresible.getAddrPort() + " is out of range")));
                }
                // Conflict checking applies only to singly-controlled buses. Exactly two controls
                // yield one assertion that they are never high together (NOT c1 OR NOT c2). One or
                // zero controls add nothing, and more than two throw.
                if (!addresible.multiControlled()) {
                        List<Argument> controls = addresible.getControlPorts();
                        if (controls.size() == 2) {
                                Argument c1 = controls.get(0);
                                Argument c2 = controls.get(1);
                                v.add(InterfaceAssertChecker.Assert(
                                        "conflict_check", addresible.getAddrPort(),
                                        null, clk)
                                        .setCondition(Conditions.OR(Conditions.NOT(c1),
                                                        Conditions.NOT(c2)))
                                        .setFailStatement(InterfaceAssertChecker.error(addresible.getPortName() + " command " +
                                                        "invalidated, " + c1 + " signal high when " + c2 + " is asserted")));
                        } else if (controls.size() > 2) {
                                throw new IpgenRuntimeException("Too many control signals. Not supported yet.");
                        }

                }

        }

        /**
         * Once ren is asserted, valid must not be X after ip.getLatency() cycles. The message
         * prints, in hex, the address sampled that many cycles earlier, which is the one the read
         * was issued with.
         */
        private static void EmitReadChecker(VNode v, MemoryPorts ports, IP ip, ReadLikePort r, Argument clk) {
                v.add(InterfaceAssertChecker.Assert(
                        "unknown_check", r.getValidPort(),
                        null, clk)
                        .setCondition(Conditions.ImpliesArrow(r.getRenPort(), Conditions.DelaySeq(ip.getLatency(), Conditions.CaseNQ(r.getValidPort(), new Wire.TieX(1)))))
                                .setFailStatement(InterfaceAssertChecker.error(r.getValidPort() + " unknown for logical location " + "0x%0x",
                                                Conditions.Past(r.getAddrPort(), ip.getLatency()))));
                // Whenever valid is high, the reduction XOR of dout must not be X, so no output
                // bit may be X or Z. The address is reported latency cycles back, as in the valid
                // check.
                v.add(InterfaceAssertChecker.Assert(
                        "unknown_check", r.getDoutPort(),
                        null, clk)
                        .setCondition(Conditions.ImpliesArrow(r.getValidPort(), Conditions.CaseNQ(Ops.UXOR(r.getDoutPort()), new Wire.TieX(1))))
                        .setFailStatement(InterfaceAssertChecker.error(r.getDoutPort() + " unknown for logical location " + "0x%0x",
                                                Conditions.Past(r.getAddrPort(), ip.getLatency()))));
                
        }

        /**
         * Whenever wen is high, the reduction XOR of din must not be X. The message formats the
         * address from ip.getLatency() cycles earlier.
         */
        private static void EmitWriteChecker(VNode v, MemoryPorts ports, IP ip, WriteLikePort w, Argument clk) {
                v.add(InterfaceAssertChecker.Assert(
                        "unknown_check", w.getDinPort(),
                        null, clk)
                                .setCondition(Conditions.ImpliesArrow(w.getWenPort(), Conditions.CaseNQ(Ops.UXOR(w.getDinPort()), new Wire.TieX(1))))
                        .setFailStatement(InterfaceAssertChecker.error(w.getDinPort() + " unknown for logical location " + "0x%0x",
                                                Conditions.Past(w.getAddrPort(), ip.getLatency()))));
        }
}
