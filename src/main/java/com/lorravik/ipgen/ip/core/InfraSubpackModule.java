/*
 * Describes a leaf Verilog memory module whose name is infra_sub_ followed by the bank's port
 * capability in lower case. It pairs an IpLike bus for the outer bank with a single IpInvert "in"
 * collection for the one packed inner bank. getArguments lists the outer bus first and then the
 * inner one, getParameters reports the ten parameters, and canExpand returns false.
 */
package com.lorravik.ipgen.ip.core;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.module.AbstractMemoryModule;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.List;

/**
 * Leaf Verilog module infra_sub_<portcap>. The parameter values set here are defaults;
 * CoreSubPackedModule overrides each of them when it stitches the instance.
 */
public class InfraSubpackModule extends AbstractMemoryModule
{
    /**
     * The defaults agree with each other. AW 10 addresses the 1024 WORDS. LGSPF 1 is the log of
     * SPF 2. BNKWORDS is 512 = 1024 / 2, addressed by BNKAW 9. BNKDW is 64 = DW 32 × SPF 2.
     */
    Parameter WORDS = new Parameter("WORDS", 1024);
    Parameter AW = new Parameter("AW", 10);
    Parameter DW = new Parameter("DW", 32);
    Parameter SPF = new Parameter("SPF", 2);
    Parameter LGSPF = new Parameter("LGSPF", 1);
    Parameter BNKWORDS = new Parameter("BNKWORDS", 512);
    Parameter BNKAW = new Parameter("BNKAW", 9);
    Parameter BNKDW = new Parameter("BNKDW", 64);
    Parameter PADW = new Parameter("PADW", 0);
    Parameter LATENCY = new Parameter("LATENCY", 1);

    public final PortCollection inPorts;

    /**
     * Unlike the word-side-packed variant, this constructor takes a plain BankLike, and the inner
     * spec is not wrapped in a replicating PortSpec.
     */
    public InfraSubpackModule(BankLike bank, BankLike packed)
    {
        super(null, "infra_sub_" + bank.getPortCapability().toLowerCase(),
            new PortSpec(AbstractPortBus.PD.IpLike, bank, false, false, true, false)
        );

        // One inner bank, so the input side is not replicated.
        inPorts = new PortCollection("in",
            new PortSpec(AbstractPortBus.PD.IpInvert, packed, false, false, true, false));
    }

    public List<Argument> getArguments()
    {
        List<Argument> ret = super.getArguments();
        ret.addAll(inPorts.getArguments());
        return ret;
    }

    public List<Parameter> getParameters()
    {
        // The order of this list follows the field declarations above.
        return Utils.asList(WORDS, AW, DW, SPF, LGSPF, BNKWORDS, BNKAW, BNKDW, PADW, LATENCY);
    }

    public boolean canExpand()
    {
        // The module is kept as an instance and is not expanded in place.
        return false;
    }
}
