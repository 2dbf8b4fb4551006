/*
 * Builds a bit-side-packed bank wrapper that instantiates one InfraBSPModule and a list of packed
 * bank modules, joining them through a private port collection. The infra instance faces this
 * module's own ports on one side and the whole private collection on the other. Each packed bank i
 * is wired to slice i of that collection and shares the common ports.
 */
package com.lorravik.ipgen.ip.core;

import com.lorravik.ipgen.ip.data.BitSidePacked;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.LinkedList;
import java.util.List;

public class CoreBSPModule extends BankLikeModule
{
    PortCollection mem_private;

    public CoreBSPModule(String name, BitSidePacked bank, EmitType emitType, List<BankLikeModule> blm)
    {
        super(AbstractPortBus.PD.IpLike, null, name, bank, true, emitType);

        // Sizes come from the first packed bank, so blm must hold at least one element; an empty
        // list throws IndexOutOfBoundsException here.
        InfraBSPModule infra = new InfraBSPModule(bank, blm.get(0).bank);

        // The private collection is built from the first bank's port spec together with the
        // bit-side packing factor, and declare() adds it to this module as internal signals.
        mem_private = new PortCollection("tmp", new PortSpec(blm.get(0).ps, bank.getBspf()));
        addAll(mem_private.declare());

        StitchNode sn = new StitchNode(infra, "infra_bsp", true)
            .add(infra.AW, bank.getAW())
            .add(infra.DW, bank.getBits())
            .add(infra.BSPF, bank.getBspf())
            .add(infra.BNKDW, blm.get(0).bank.getBits())
            .add(infra.PADW, bank.getPADRW())
            .add(infra.ports, ports)
            .add(infra.inPorts, mem_private, null);
        add(sn);

        for (int i = 0; i < blm.size(); i++) {
            BankLikeModule packed = blm.get(i);

            // Instance names run bsp_0, bsp_1 and so on in list order, and the index i selects
            // this bank's slice of mem_private.
            StitchNode sn1 = new StitchNode(packed, "bsp_" + i)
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
