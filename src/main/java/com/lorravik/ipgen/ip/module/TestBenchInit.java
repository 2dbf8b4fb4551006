/*
 * Declares the testbench_init module interface: it drives clock and two refresh outputs, takes
 * reset as an input, carries clock period and refresh rate parameters, and reports itself as not
 * expandable.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.InputWire;
import com.lorravik.ipgen.verilog.base.Module;
import com.lorravik.ipgen.verilog.base.OutputWire;
import com.lorravik.ipgen.verilog.base.Parameter;

import java.util.List;

public class TestBenchInit extends Module {
    public final OutputWire clk          = new OutputWire("clk",       "clk",      Argument.CommonType.clk);
    public final OutputWire refr         = new OutputWire("refr",      "refr",     Argument.CommonType.refresh);
    public final OutputWire earlyRefr    = new OutputWire("refr_e",    "refr_e",   Argument.CommonType.refresh);
    public final InputWire  rst          = new InputWire( "rst",   "rst",          Argument.CommonType.reset);
    /**
     * Default half clock period value is 1000.
     */
    public final Parameter  tbHalfClkPer = new Parameter("TB_HALF_CLK_PER",  1000);
    public final Parameter  tbVpdDumpFile= new Parameter("TB_VPD_DUMP_FILE", "dump.vpd");
    public final Parameter  refreshFreq_N = new Parameter("REFRESH_M_IN_N_N", 0);
    public final Parameter  refreshFreq_N_HF = new Parameter("REFRESH_M_IN_N_N_HF", 0);
    public final Parameter  refreshFreq_M = new Parameter("REFRESH_M_IN_N_M", 0);
    
    public TestBenchInit() {
        super("null:/", "testbench_init");
    }
    
    @Override
    public List<Argument> getArguments() {
        // Port order is reset, clock, refresh, then early refresh.
        return Utils.asListNonNull(new Argument[]{rst, clk, refr, earlyRefr});
    }

    @Override
    public List<Parameter> getParameters() {
        // Parameter list holds the half clock period followed by the three refresh rate values.
        return Utils.asListNonNull(new Parameter[]{tbHalfClkPer, refreshFreq_N, refreshFreq_N_HF, refreshFreq_M});
    }
    
    @Override
    public boolean canExpand() {return false;}
}
