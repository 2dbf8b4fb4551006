/*
 * Builds pieces shared by generated Verilog: the simulation module and its testbench name, header
 * comment text, pass-through ports, and read/write tasks for a bank. getIpHeaderComments and
 * getCopyrightComments produce the header lines, and getHeader wraps them into a block comment.
 * addGenericPassThruWires declares pass-through ports from an RTL capability config, and
 * driveGenericPassThruWires ties the output ones low, so it expects the ports the first method
 * injected.
 */
package com.lorravik.ipgen.util;

import com.lorravik.common.util.Utils;
import com.lorravik.common.version.Version;
import com.lorravik.estimator.common.RTLCapabilities;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.ip.module.Sim2Module;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Reg;
import com.lorravik.ipgen.verilog.base.Task;
import com.lorravik.ipgen.verilog.base.VNode;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.GenericPorts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ModuleUtils {

    private static String testBenchName = "testbench";

    public static Sim2Module getSimModule(String path, String jobName, BaseMemoryModule blm, BankLike bank, EmitType emitType, IpgenInput mgi) {
        return new Sim2Module(path, getTestBenchName(emitType), bank, blm, mgi);
    }

    public static String getTestBenchName(EmitType emitType) {
        // Every emit type shares the base name and differs only by its suffix.
        return testBenchName + emitType.getSuffix();
    }

    public static List<String> getIpHeaderComments(BankLike bank, IpgenInput mgi) {
        List<String> ret = Utils.asListNonNull(
                "",
                "",
                "  Words              " + bank.getWords(),
                "  Width              " + bank.getBits(),
                "  Latency            " + bank.getLatency(),
                "  Memory Cell        " + (mgi.containsSmurfCells() ? "FLOP" : "SRAM"),
                "  Memory Type        " + bank.getPortCapability(),
                "  Technology Node    " + mgi.getConfig().getTech().toUpperCase()
        );

        // A refresh period line is added only when refresh blocks and the frequency is positive.
        if (bank.hasBlockingRefresh() && bank.getRefreshFrequency() > 0)
            ret.add("  Refresh Period     " + bank.getRefreshFrequency() + " Cycles");


        ret.add("");

        // Command-line lines are included only when the input carries recorded arguments.
        if (mgi.getArgs() != null) {
            ret.add("  Command Line:");
            ret.add("     " + mgi.getArgs());
        }

        return ret;
    }

    /**
     * These names are suffixes joined to an instance name in AddRWTasks to name the stitched task
     * calls.
     */
    public final static String readTask = "ReadTask";
    public final static String writeTask = "WriteTask";

    public static void addGenericPassThruWires(RTLCapabilities.RTLCap rtlCap, GenericPorts gports) {

        // A missing config and a config without pass-through wires both leave the ports untouched.
        HashMap<String, RTLCapabilities.WireConfig> ptwires = rtlCap.getConfig() == null ? null : rtlCap.getConfig().ptwires;

        if (ptwires != null) {

            for (String s : ptwires.keySet()) {
                // Each wire becomes a bus port whose direction follows wc.input and whose default,
                // when given, is an object wire of the same width.
                RTLCapabilities.WireConfig wc = ptwires.get(s);

                // Inject the ports
                gports.Inject(new GenericPorts.GenericPortConfig(
                        wc.input ? Argument.ArgType.input : Argument.ArgType.output,
                        s,
                        wc.len,
                        GenericPorts.GenericStitcherOps.bus,
                        wc.def == null ? null : new Wire.ObjectWire(wc.def, wc.len)
                ));
            }
        }
    }

    public static void driveGenericPassThruWires(RTLCapabilities.RTLCap rtlCap, GenericPorts gports, VNode v) {

        HashMap<String, RTLCapabilities.WireConfig> ptwires = rtlCap.getConfig() == null ? null : rtlCap.getConfig().ptwires;

        if (ptwires != null) {

            for (String s : ptwires.keySet()) {
                RTLCapabilities.WireConfig wc = ptwires.get(s);

                // Tie off the output ports
                if (!wc.input) {
                    // Rebuilds the same config used for injection so that getArg resolves to that
                    // port, then assigns it all zeros of its width; inside this branch the
                    // direction is always output.
                    v.add(gports.getArg(new GenericPorts.GenericPortConfig(
                            wc.input ? Argument.ArgType.input : Argument.ArgType.output,
                            s,
                            wc.len,
                            GenericPorts.GenericStitcherOps.bus,
                            wc.def == null ? null : new Wire.ObjectWire(wc.def, wc.len)
                    )).assign(new Wire.TieLow(wc.len)));
                }
            }
        }
    }


    public static List<String> getCopyrightComments() {

        // Each call stamps the current version and local time, so generated headers change on
        // every run.
        return Utils.asListNonNull(
                "Copyright (C) 2015 Northwind Labs. These coded instructions, statements, and computer programs are",
                "Confidential Proprietary Information of Northwind Labs and may not be disclosed to third parties",
                "or copied in any form, in whole or in part, without the prior written consent of Northwind Labs.",
                "",
                "Generated File by Ipgen. Version: " + Version.getVersionString() +
                        " Date: " + new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a zzz").format(new Date()));
    }

    public static StringBuilder getHeader(List<String> commentLines) {
        StringBuilder ret = new StringBuilder();
        // An empty list yields an empty builder with no comment markers at all.
        if (commentLines.isEmpty())
            return ret;
        ret.append("/*\n");
        for (String line : commentLines) {
            ret.append(" * ").append(line).append("\n");
        }
        ret.append(" * */\n\n");
        return ret;
    }

    public static void AddRWTasks(VNode parent, BankLike bank, String instName) {
        Task.ReadTask readTask = new Task.ReadTask(bank.getAW(), bank.getExpectedBits());
        // Counts physical bits beyond those the bank is expected to expose; e.g. 72 bits with 64
        // expected gives 8.
        int mismatch = bank.getBits() - bank.getExpectedBits();
        // Always created, but declared in the read task only when there is a mismatch, because
        // only then is it referenced.
        Reg nocon = new Reg("read_nocon", mismatch);
        if (mismatch > 0)
            nocon.declare(readTask);

        // With a mismatch, the stitched call reads into read_nocon concatenated with dout, so the
        // extra bits land in the scratch reg and dout keeps the expected width.
        readTask.add(new Task.TaskStitch(instName + "_" + ModuleUtils.readTask)
                .add(readTask.addr)
                .add(mismatch > 0 ? Ops.Concat(nocon, readTask.dout) : readTask.dout));

        Task.WriteTask writeTask = new Task.WriteTask(bank.getAW(), bank.getExpectedBits());
        // With a mismatch, the extra bits are padded with zeros in the data concat and with ones
        // in the bw concat.
        writeTask.add(new Task.TaskStitch(instName + "_" + ModuleUtils.writeTask)
                .add(writeTask.addr)
                .add(mismatch > 0 ? Ops.Concat(new Wire.TieLow(mismatch), writeTask.din) : writeTask.din)
                .add(mismatch > 0 ? Ops.Concat(new Wire.TieHigh(mismatch), writeTask.bw) : writeTask.bw));

        // Both tasks are added to the parent only after their stitched calls are fully built.
        parent.add(readTask);
        parent.add(writeTask);

    }
}
