/*
 * Describes the test driver as a packed memory module, named from the input's test driver name,
 * with a port spec built from the bank. It exposes fixed geometry, port count, debug, testbench
 * and mask parameters with default values. The constructor adds one port count parameter for each
 * other-port type and eight PTMASK parameters. getParameters fixes the order in which all of these
 * are listed.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;

public class TestBenchNew extends AbstractPackedMemoryModule {
    /**
     * Defaults describe a 32-word, 10-bit memory, with BITADDR 5 as the address width for 32
     * words.
     */
    public final Parameter  DEPTH       = new Parameter("DEPTH",        32);
    public final Parameter  BITADDR     = new Parameter("BITADDR",      5);
    public final Parameter  WIDTH       = new Parameter("WIDTH",        10);
    public final Parameter  BITPADR      = new Parameter("BITPADR",      13);
    public final Parameter  ENARDSG     = new Parameter("ENARDSG",      0);
    public final Parameter  ENAWRSG     = new Parameter("ENAWRSG",      0);
    public final Parameter  ENAWRST     = new Parameter("ENAWRST",      0);
    public final Parameter  ENAPSDO     = new Parameter("ENAPSDO",      0);
    public final Parameter  NUMVBNK     = new Parameter("NUMVBNK",      1);
    public final Parameter  BITVBNK     = new Parameter("BITVBNK",      0);
    public final Parameter  NUMVROW     = new Parameter("NUMVROW",      1);
    public final Parameter  BITVROW     = new Parameter("BITVROW",      0);
    
    /**
     * Default port counts are two read ports, no read-write ports and one write port.
     */
    public final Parameter  NUMRDPT     = new Parameter("NUMRDPT",      2);
    public final Parameter  NUMRWPT     = new Parameter("NUMRWPT",      0);
    public final Parameter  NUMWRPT     = new Parameter("NUMWRPT",      1);
    public final Parameter  ipDbgDW     = new Parameter("DBGWDTH",      0);
    public final Parameter  ipDbgAW     = new Parameter("BITDROW",      0);
    public final Parameter  ipDbgWords  = new Parameter("NUMDROW",      0);
    public final Parameter  ipDbgBW     = new Parameter("BITDBNK",      0);
    public final Parameter  ipDbgRW     = new Parameter("BITDRBNK",     0);
    public final Parameter  ipDbgBnks   = new Parameter("NUMDBNK",      0);
    
    public final Parameter  MEM_DELAY   = new Parameter("MEM_DELAY", 2);
    public final Parameter  tbHalfClkPer= new Parameter("TB_HALF_CLK_PER",  1000);
    public final Parameter  tbVpdDumpFile= new Parameter("TB_VPD_DUMP_FILE", "dump.vpd");
    public final Parameter  refreshFreq_N   = new Parameter("REFRESH_M_IN_N_N", 0);
    public final Parameter  refreshFreq_N_HF = new Parameter("REFRESH_M_IN_N_N_HF", 0);
    public final Parameter  refreshFreq_M   = new Parameter("REFRESH_M_IN_N_M", 0);
    Parameter               NUMMASK     =new Parameter("NUMMASK",       0);
    List<Parameter>         ptmasks     =new LinkedList<>();
    EnumMap<PortCollection.OtherPortType, Parameter> numPortMap=new EnumMap<>(PortCollection.OtherPortType.class);
    
    public TestBenchNew(BankLike bank, IpgenInput mgi) {
        super("", mgi.getTestDriverName(), new PortSpec(AbstractPortBus.PD.PkdMem,  bank, false, true, true ,true, true, bank.getRtlcap().isPseudobank()), true, true);
        // Creates PTMASK1 through PTMASK8, each defaulting to 0.
        for(int i=1; i <= 8; i++) ptmasks.add(new Parameter("PTMASK"+i, 0));
        // Adds one count parameter per OtherPortType, named by getNUMPTParam and defaulting to 0.
        // EnumMap iterates in enum declaration order, so these parameters always come out in the
        // same order.
        for(PortCollection.OtherPortType opt: PortCollection.OtherPortType.values()) {
            numPortMap.put(opt, new Parameter(opt.getNUMPTParam(), 0));
        }
    }

    @Override
    public List<Parameter> getParameters() {
        // Parameters are listed as the geometry and three main port counts, then the per-type
        // counts, then delay, debug and testbench values, then NUMMASK, and finally PTMASK1 to
        // PTMASK8.
        List<Parameter> ret = Utils.asListNonNull(new Parameter[]{DEPTH, BITADDR, WIDTH, 
                                    BITPADR, NUMRDPT, NUMRWPT, NUMWRPT});
        ret.addAll(numPortMap.values());
        ret.addAll(Utils.asListNonNull(new Parameter[]{MEM_DELAY, 
                                    ipDbgDW, ipDbgBW, ipDbgRW, ipDbgBnks, ipDbgAW,
                                    tbHalfClkPer, tbVpdDumpFile, refreshFreq_N, refreshFreq_N_HF, refreshFreq_M,
                                    NUMMASK
                                    }));
        ret.addAll(ptmasks);
        return ret;
    }
    
    @Override
    public boolean canExpand() {return false;}
}
