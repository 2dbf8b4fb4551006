/*
 * Packed counterpart of the memory module base: its argument list comes from a PackedMemoryPorts
 * collection built from the spec, with flags that choose whether all ports and a debug port are
 * declared.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Module;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PackedMemoryPorts;

import java.util.List;

public abstract class AbstractPackedMemoryModule extends Module {
    public final PackedMemoryPorts ports;
    public final PortSpec ps;

    public AbstractPackedMemoryModule(String path, String name, PortSpec ps, boolean declareAllPorts, boolean declareDebugPort) {
        super(path, name);
        ports = new PackedMemoryPorts("", ps, declareAllPorts, declareDebugPort);
        this.ps = ps;
    }

    public AbstractPackedMemoryModule(String path, String name, BankLike bank, boolean useMM, boolean declareAllPorts){
        // Builds a PkdMem spec from the bank, always passing true for its fourth flag.
        // declareAllPorts goes both into the spec and to the port collection, and the debug port
        // is never declared.
        this(path, name, new PortSpec(AbstractPortBus.PD.PkdMem, bank, useMM, true, declareAllPorts, false), declareAllPorts, false);
    }

    @Override
    public List<Argument> getArguments() {
        return ports.getArguments();
    }

}
