/*
 * Base for Verilog memory modules whose entire argument list comes from a MemoryPorts collection
 * built, with an empty prefix, from the given PortSpec.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Module;
import com.lorravik.ipgen.verilog.port.MemoryPorts;

import java.util.List;

public abstract class AbstractMemoryModule extends Module {
    public final MemoryPorts ports;
    public final PortSpec ps;
    
    public AbstractMemoryModule(String path, String name, PortSpec ps) {
        super(path, name);
        ports = new MemoryPorts("", ps);
        this.ps = ps;
    }

    @Override
    public List<Argument> getArguments() {
        return ports.getArguments();
    }


}
