/*
 * Builds the description of a Verilog testbench program module, always named "testbench_program",
 * for one memory bank. The constructor reads sizes, latency and port counts from the bank and its
 * port capability and turns them into named Verilog parameters. It then builds one packed
 * interface per port kind, sized by those counts, plus a misc and a debug interface, and exposes
 * each one's testbench-side view as a named interface port. The overridden getters hand these
 * parameters and ports to the Module base; the module takes no plain arguments and reports that it
 * cannot be expanded.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Interface;
import com.lorravik.ipgen.verilog.base.Module;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.Ifc;

import java.util.LinkedList;
import java.util.List;

public class TestBenchSuper extends Module {
    public final Parameter ipBits;
    public final Parameter ipWords;
    public final Parameter ipAW;
    public final Parameter ipLatency;
    public final Parameter totalPorts;
    public final Parameter ipDbgDW;
    public final Parameter ipDbgAW;
    public final Parameter ipDbgWords;
    public final Parameter ipDbgBW;
    public final Parameter ipDbgRW;
    public final Parameter ipDbgBnks;

    /**
     * These four flags start at 1, and the constructor then sets every one of them to 1 or 0
     * depending on the bank's type.
     */
    public final Parameter waitForReady = new Parameter("WAIT_FOR_READY",1);
    public final Parameter resetNeeded = new Parameter("RESET_NEEDED",1);
    public final Parameter chkReadVld = new Parameter("CHK_READ_VLD",1);
    public final Parameter chkReadErr = new Parameter("CHK_READ_ERR",1);



    /**
     * Interface definitions sized from the bank; the matching ...TB fields below wrap each one's
     * tb view under a fixed port name.
     */
    public final Ifc.MiscIfc miscIfc;
    public final Ifc.ReadPkdIfc readPkdIfc;
    public final Ifc.WritePkdIfc writePkdIfc;
    public final Ifc.RWPkdIfc rwPkdIfc;
    public final Ifc.RUPkdIfc ruPkdIfc;
    public final Ifc.CountPkdIfc ctPkdIfc;
    public final Ifc.ACPkdIfc acPkdIfc;
    public final Ifc.DebugIfc dbgIfc;

    public final Interface.IfcPort miscIfcTB;
    public final Interface.IfcPort readPkdIfcTB;
    public final Interface.IfcPort writePkdIfcTB;
    public final Interface.IfcPort rwPkdIfcTB;
    public final Interface.IfcPort ruPkdIfcTB;
    public final Interface.IfcPort ctPkdIfcTB;
    public final Interface.IfcPort acPkdIfcTB;
    public final Interface.IfcPort dbgIfcTB;

    public TestBenchSuper(BankLike bank, IpgenInput mgi) {
        super(null, "testbench_program");
        final PortCapability portCap = bank.getPortCap();

        ipBits = new Parameter("DW", bank.getBits());
        ipWords = new Parameter("WORDS", bank.getWords());
        ipAW = new Parameter("AW", bank.getAW());
        ipDbgDW = new Parameter("DBGWDTH", bank.getDbgDW());
        ipDbgAW = new Parameter("BITDROW", bank.getDbgAW());
        ipDbgWords = new Parameter("NUMDROW", bank.getDbgAW());

        ipDbgBW = new Parameter("BITDBNK", bank.getDbgBW());
        ipDbgRW = new Parameter("BITDRBNK", bank.getDbgRW());

        ipDbgBnks = new Parameter("NUMDBNK", bank.getDbgBnks());

        ipLatency = new Parameter("LATENCY", bank.getLatency());
        // TOTAL_PORTS counts every port in the capability, while the per-kind counts below size
        // each packed interface separately.
        totalPorts = new Parameter("TOTAL_PORTS", portCap.numPorts());

        // Only a bank that is an IP enables RESET_NEEDED, CHK_READ_VLD, CHK_READ_ERR and
        // WAIT_FOR_READY; any other BankLike emits all four as 0.
        if (bank instanceof IP) {
            resetNeeded.setValue(1);
            chkReadVld.setValue(1);
            chkReadErr.setValue(1);
            waitForReady.setValue(1);
        }
        else {
            resetNeeded.setValue(0);
            chkReadVld.setValue(0);
            chkReadErr.setValue(0);
            waitForReady.setValue(0);
        }

        miscIfc = new Ifc.MiscIfc();
        // Every packed interface gets its own port-kind count with the bank's address and data
        // widths, so a kind with no ports is still built, with a count of 0.
        readPkdIfc = new Ifc.ReadPkdIfc(portCap.numReadPorts(), bank.getAW(), bank.getBits());
        writePkdIfc = new Ifc.WritePkdIfc(portCap.numWritePorts(), bank.getAW(), bank.getBits());
        rwPkdIfc = new Ifc.RWPkdIfc(portCap.numReadWritePorts(), bank.getAW(), bank.getBits());
        ruPkdIfc = new Ifc.RUPkdIfc(portCap.numReadUpdatePorts(), bank.getAW(), bank.getBits());
        ctPkdIfc = new Ifc.CountPkdIfc(portCap.numCountPorts(), bank.getAW(), bank.getBits());
        acPkdIfc = new Ifc.ACPkdIfc(portCap.numAccessPorts(), bank.getAW(), bank.getBits());
        // The debug interface is built for a single debug port using the bank's debug address,
        // data, bank and row widths.
        dbgIfc = new Ifc.DebugIfc(1, bank.getDbgAW(), bank.getDbgDW(), bank.getDbgBW(), bank.getDbgRW());

        // These names are the interface port names the testbench exposes, one per interface built
        // above.
        miscIfcTB = new Interface.IfcPort("misc_ifc", miscIfc.tb);
        readPkdIfcTB = new Interface.IfcPort("r_ifc_pkd", readPkdIfc.tb);
        writePkdIfcTB = new Interface.IfcPort("w_ifc_pkd", writePkdIfc.tb);
        rwPkdIfcTB = new Interface.IfcPort("rw_ifc_pkd", rwPkdIfc.tb);
        ruPkdIfcTB = new Interface.IfcPort("ru_ifc_pkd", ruPkdIfc.tb);
        ctPkdIfcTB = new Interface.IfcPort("c_ifc_pkd", ctPkdIfc.tb);
        acPkdIfcTB = new Interface.IfcPort("a_ifc_pkd", acPkdIfc.tb);
        dbgIfcTB = new Interface.IfcPort("dbg_ifc", dbgIfc.tb);
    }

    @Override
    public List<Parameter> getParameters() {
        // The list order fixes the order in which the parameters are handed back for emission.
        return Utils.asListNonNull(new Parameter[]{ipBits, ipWords, ipAW, ipLatency,  totalPorts, waitForReady,
                resetNeeded, chkReadVld,  chkReadErr, ipDbgDW, ipDbgBW, ipDbgRW, ipDbgAW, ipDbgBnks});
    }

    @Override
    public List<Argument> getArguments() {
        // The testbench has no plain arguments; it connects only through the interface ports
        // below.
        return new LinkedList<Argument>();
    }

    @Override
    public List<Interface.IfcPort> getIfcPorts() {
        // Same order as the interfaces are declared: misc, read, write, read-write, read-update,
        // count, access, debug.
        return Utils.asListNonNull(new Interface.IfcPort[]{miscIfcTB, readPkdIfcTB, writePkdIfcTB, rwPkdIfcTB,
                ruPkdIfcTB, ctPkdIfcTB, acPkdIfcTB, dbgIfcTB});
    }

    @Override
    public boolean canExpand() {
        // Returns false, unlike WordSuperPacked, which returns true.
        return false;
    }
}
