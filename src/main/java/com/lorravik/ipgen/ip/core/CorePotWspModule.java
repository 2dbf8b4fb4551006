/*
 * Builds a word-side-packed bank wrapper that instantiates an InfraPotWspModule and one module per
 * packed bank, connected through a private port collection. The infra instance links this module's
 * ports to the whole collection. Each packed bank i takes slice i of the collection and shares the
 * common ports. Sizes come from the first packed bank, so the list must be non-empty.
 */
package com.lorravik.ipgen.ip.core;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.data.WordSidePacked;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.LinkedList;
import java.util.List;

public class CorePotWspModule extends BankLikeModule
{
    PortCollection mem_private;

    public CorePotWspModule(String name, WordSidePacked bank, EmitType emitType, List<BankLikeModule> blm)
    {
        super(AbstractPortBus.PD.IpLike, null, name, bank, true, emitType);

        InfraPotWspModule infra = new InfraPotWspModule(bank, blm.get(0).bank);

        mem_private = new PortCollection("tmp", new PortSpec(blm.get(0).ps, bank.getWspf()));
        addAll(mem_private.declare());

        // POTWSPF flags a power-of-two word-side packing factor, so 4 gives 1 and 3 gives 0. BNKAW
        // is the first packed bank's address width, and LATENCY is this bank's.
        StitchNode sn = new StitchNode(infra, "infra_wsp", true)
            .add(infra.AW, bank.getAW())
            .add(infra.DW, bank.getBits())
            .add(infra.WSPF, bank.getWSPFactor())
            .add(infra.BNKAW, blm.get(0).bank.getAW())
            .add(infra.PADW, bank.getPADRW())
            .add(infra.POTWSPF, Utils.isPowerOf2(bank.getWSPFactor()) ? 1 : 0)
            .add(infra.LATENCY, bank.getLatency())
            .add(infra.ports, ports)
            .add(infra.inPorts, mem_private, null);
        add(sn);

        for (int i = 0; i < blm.size(); i++) {
            BankLikeModule packed = blm.get(i);

            // Instances are named wsp_0, wsp_1 and so on in list order, with i selecting the
            // bank's slice of mem_private.
            StitchNode sn1 = new StitchNode(packed, "wsp_" + i)
                .add(packed.ports.common, ports.common)
                .add(packed.ports, mem_private, i);

            add(sn1);
        }
    }

    public boolean canExpand()
    {
        return true;
    }

    public List<Parameter> getParameters()
    {
        return new LinkedList<Parameter>();
    }
}
