/*
 * Describes a leaf Verilog memory module whose name is infra_wsp_ followed by the bank's port
 * capability in lower case. It has two port groups: an IpLike bus built from the word-side-packed
 * bank, and an IpInvert collection named "in" built from the packed bank and replicated once per
 * WSPF copy. getArguments joins the two groups, getParameters reports the seven parameters below,
 * and canExpand keeps the module from being expanded in place.
 */
package com.lorravik.ipgen.ip.core;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.data.WordSidePacked;
import com.lorravik.ipgen.ip.module.AbstractMemoryModule;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.List;

/**
 * Leaf Verilog module infra_wsp_<portcap>. The parameter values set here are defaults;
 * CorePotWspModule overrides each of them when it stitches the instance.
 */
public class InfraPotWspModule extends AbstractMemoryModule
{
    /**
     * The fields are package-private, and getParameters returns them in the order they are
     * declared here.
     */
    Parameter AW = new Parameter("AW", 10);
    Parameter DW = new Parameter("DW", 32);
    Parameter WSPF = new Parameter("WSPF", 4);
    Parameter BNKAW = new Parameter("BNKAW", 8);
    Parameter PADW = new Parameter("PADW", 0);
    Parameter POTWSPF = new Parameter("POTWSPF", 1);
    Parameter LATENCY = new Parameter("LATENCY", 1);

    public final PortCollection inPorts;

    public InfraPotWspModule(WordSidePacked bank, BankLike packed)
    {
        // The name is built by calling toLowerCase on bank.getPortCapability(), so a bank with no
        // port capability fails here.
        super(null, "infra_wsp_" + bank.getPortCapability().toLowerCase(),
            new PortSpec(AbstractPortBus.PD.IpLike, bank, false, false, true, false)
        );

        // Input side is replicated getWspf() times, one copy per packed bank.
        inPorts = new PortCollection("in",
            new PortSpec(new PortSpec(AbstractPortBus.PD.IpInvert, packed, false, false, true, false), bank.getWspf()));
    }

    public List<Argument> getArguments()
    {
        // The inherited ports come first and the "in" ports are appended after them in the same
        // list.
        List<Argument> ret = super.getArguments();
        ret.addAll(inPorts.getArguments());
        return ret;
    }

    public List<Parameter> getParameters()
    {
        return Utils.asList(AW, DW, WSPF, BNKAW, PADW, POTWSPF, LATENCY);
    }

    public boolean canExpand()
    {
        // Unlike PortFlipper, which returns true, this module reports that it cannot be expanded
        // in place.
        return false;
    }
}
