/*
 * Describes the bit-side-packing infrastructure block that CoreBSPModule instantiates. It has
 * outer ports shaped like the packed-together bank and an inverted input collection built from the
 * inner packed bank's spec and the packing factor. Its argument list is the outer ports followed
 * by the inner ones.
 */
package com.lorravik.ipgen.ip.core;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.BitSidePacked;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.module.AbstractMemoryModule;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.List;

public class InfraBSPModule extends AbstractMemoryModule
{
    /**
     * These are defaults only; CoreBSPModule's stitch node binds each of them to the real bank
     * sizes.
     */
    Parameter AW = new Parameter("AW", 10);
    Parameter DW = new Parameter("DW", 32);
    Parameter BSPF = new Parameter("BSPF", 4);
    Parameter BNKDW = new Parameter("BNKDW", 8);
    Parameter PADW = new Parameter("PADW", 0);

    public final PortCollection inPorts;
    
    public InfraBSPModule(BitSidePacked bank, BankLike packed)
    {
        // The name carries the lower-cased port capability, so a capability of 1RW gives
        // infra_bsp_1rw.
        super(null, "infra_bsp_" + bank.getPortCapability().toLowerCase(),
            new PortSpec(AbstractPortBus.PD.IpLike, bank, false, false, true, false)
        );

        // Uses the IpInvert direction, opposite to the IpLike outer ports, since these ports face
        // the packed banks.
        inPorts = new PortCollection("in",
            new PortSpec(new PortSpec(AbstractPortBus.PD.IpInvert, packed, false, false, true, false), bank.getBspf()));
    }

    public List<Argument> getArguments()
    {
        List<Argument> ret = super.getArguments();
        ret.addAll(inPorts.getArguments());
        return ret;
    }

    public List<Parameter> getParameters()
    {
        return Utils.asList(AW, DW, BSPF, BNKDW, PADW);
    }
    /**
     * Returns false, unlike the Core wrappers that instantiate this block.
     */
    public boolean canExpand()
    {
        return false;
    }
}
