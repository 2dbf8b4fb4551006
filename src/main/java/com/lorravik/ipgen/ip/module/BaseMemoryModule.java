/*
 * Memory module that carries five Verilog parameters: AW, BAW and DW, sized from the PortSpec,
 * plus WORDS and LATENCY, taken from the constructor. The getters read back these parameters'
 * integer values, so they always match what is declared. The Stitch overloads build an instance of
 * this module that ties its common port, its port collection and, when both sides have one, its
 * debug port to the caller's signals.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.CommonPort;
import com.lorravik.ipgen.verilog.port.DebugPort;
import com.lorravik.ipgen.verilog.port.PackedPortCollection;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.List;

public abstract class BaseMemoryModule extends AbstractMemoryModule {

    public final Parameter AW;
    public final Parameter DW;
    public final Parameter WORDS;
    public final Parameter LATENCY;
    public final Parameter BAW;

    public BaseMemoryModule(String path, String name, PortSpec ps, int words, int latency) {
        super(path, name, ps);
        this.AW = new Parameter("AW", ps.AW());
        this.BAW = new Parameter("BAW", ps.BankAW());
        this.DW = new Parameter("DW", ps.DW());
        WORDS =new Parameter("WORDS", words);
        LATENCY =new Parameter("LATENCY", latency);
    }

    @Override
    public List<Parameter> getParameters() {
        // The parameter order here is the order AW, BAW, DW, WORDS, LATENCY as passed.
        return Utils.asListNonNull(AW, BAW, DW, WORDS, LATENCY);
    }

    /**
     * The debug port is connected only when the caller passes one and this module's spec declares
     * one, otherwise it is left out. iterationIdx may be null, as BankWrapper passes.
     */
    public StitchNode Stitch(String instanceName, CommonPort common, DebugPort dbgPort, PortCollection ports, Integer iterationIdx) {
        StitchNode ret = new StitchNode(this, instanceName)
                .add(this.ports.common,  common)
                .add(this.ports, ports, iterationIdx);
        if (dbgPort != null && ps.hasDbgPort()) {
            ret.add(this.ports.dbgport, dbgPort);
        }
        return ret;
    }

    /**
     * Same wiring as the overload above, but for a packed port collection.
     */
    public StitchNode Stitch(String instanceName, CommonPort common, DebugPort dbgPort, PackedPortCollection ports, Integer iterationIdx) {
        StitchNode ret = new StitchNode(this, instanceName)
                .add(this.ports.common,  common)
                .add(this.ports, ports, iterationIdx);
        if (dbgPort != null && ps.hasDbgPort()) {
            ret.add(this.ports.dbgport, dbgPort);
        }
        return ret;
    }

    /**
     * Read from the WORDS parameter, so the value matches the one emitted in the Verilog parameter
     * list.
     */
    public int getWords() {
        return WORDS.intValue();
    }

    public int getBits() {
        return DW.intValue();
    }

    public int getAW() {
        return AW.intValue();
    }

    public int getLatency() {
        return LATENCY.intValue();
    }

    public int getBankAW() {
        return BAW.intValue();
    }
}
