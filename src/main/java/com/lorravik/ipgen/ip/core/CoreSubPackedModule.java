/*
 * Wraps a single inner bank in a sub-packing layer. An InfraSubpackModule instance maps this
 * module's ports onto a private port collection built from the inner bank's port spec. The inner
 * bank, instantiated as bnk, connects to that same collection. The infra instance receives both
 * this bank's geometry and the inner bank's geometry as parameters.
 */
package com.lorravik.ipgen.ip.core;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.LinkedList;
import java.util.List;

public class CoreSubPackedModule extends BankLikeModule
{
    PortCollection mem_private;

    public CoreSubPackedModule(String name, BankLike bank, EmitType emitType, BankLikeModule blm)
    {
        super(AbstractPortBus.PD.IpLike, null, name, bank, true, emitType);

        InfraSubpackModule infra = new InfraSubpackModule(bank, blm.bank);

        // Unlike the bit-side and word-side wrappers, the collection takes the inner bank's spec
        // as is, because there is a single inner bank rather than a list.
        mem_private = new PortCollection("tmp", blm.ps);

        // LGSPF is Utils.lg_nz of the sub-packing factor and is passed alongside SPF itself. The
        // BNK-prefixed values describe the inner bank, and the rest describe this bank.
        StitchNode sn = new StitchNode(infra, "infra_sub", true)
                .add(infra.ports, ports)
                .add(infra.inPorts, mem_private, null)
                .add(infra.WORDS, bank.getWords())
                .add(infra.AW, bank.getAW())
                .add(infra.DW, bank.getBits())
                .add(infra.SPF, (bank.getSubPackingFactor()))
                .add(infra.LGSPF, Utils.lg_nz(bank.getSubPackingFactor()))
                .add(infra.BNKWORDS, blm.bank.getWords())
                .add(infra.BNKAW, blm.bank.getAW())
                .add(infra.BNKDW, blm.bank.getBits())
                .add(infra.PADW, bank.getPADRW())
                .add(infra.LATENCY, bank.getLatency());
        add(sn);
        addAll(mem_private.declare());
        // The inner bank attaches to the whole private collection, with a null index, and shares
        // the common and gports buses with this module.
        StitchNode sn2 = new StitchNode(blm, "bnk").add(blm.ports, mem_private, null)
                .add(blm.ports.common, ports.common)
                .add(blm.ports.gports, ports.gports, null);

        // The debug port is wired only when this module declares one, so a null dbgport is never
        // handed to the stitch node.
        if (ports.dbgport != null) {
            sn2.add(blm.ports.dbgport, ports.dbgport);
        }

        add(sn2);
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
