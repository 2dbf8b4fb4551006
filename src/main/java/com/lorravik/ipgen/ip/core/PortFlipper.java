package com.lorravik.ipgen.ip.core;

import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.LinkedList;
import java.util.List;

/**
 * A bank whose memory lives outside the core: its ports are assigned to slice index of the
 * memory-side bus, so inputs of the bank drive the bus and the bus drives its outputs. It is
 * expanded in place, where the bus is visible.
 */
public class PortFlipper extends BankLikeModule
{
    public PortFlipper(String name, BankLike bank, PortCollection port, int index, EmitType emitType)
    {
        super(AbstractPortBus.PD.IpLike, null, name, bank, true, emitType);
        // Each port of this bank is tied to slice index of port, which makes up the whole body of
        // the module.
        addAll(ports.Assign(port, index));
    }

    public boolean canExpand()
    {
        return true;
    }

    public List<Parameter> getParameters()
    {
        // Expanded in place, so no parameters are passed; a new list each call, so callers may add
        // to it.
        return new LinkedList<Parameter>();
    }
}
