/*
 * Builds a reference model module for an algorithmic IP, emitted as a packed memory and never
 * expanded. The constructor picks the module name, derives the port spec from the IP, then fills
 * the parameter list. That list holds IP-level sizes, one port-count parameter per other port
 * type, a group of bank parameters per nesting level, and finally the leaf bank's sub-packing
 * values. getParameters returns this list.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.AlgoSpec;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.LinkedList;
import java.util.List;

public class MMAlgoRefModule extends AbstractPackedMemoryModule {

    /**
     * Filled once by the constructor; getParameters returns this same list object, not a copy.
     */
    List<Parameter> params = new LinkedList<>();

    public MMAlgoRefModule(String path, String name, IP ip, EmitType emitType) {
        // The IP's own refmodule name is used only for the ExternFunc emit type and when that name
        // is non-null and non-empty; every other case uses algo_mrnrwpw_ref.
        super(
                path,
                emitType.equals(EmitType.ExternFunc) && ip.getAlgoSpec().getRtlCap().getRefmodule() != null && !ip.getAlgoSpec().getRtlCap().getRefmodule().isEmpty() ? ip.getAlgoSpec().getRtlCap().getRefmodule() :
                        "algo_mrnrwpw_ref",
                getPortSpec(ip),
                true, false);
        AddIpParams(ip);
    }

    private void AddIpParams(IP ip) {
        params.addAll(Utils.asListNonNull(
                new Parameter("WIDTH", ip.getBits()),
                new Parameter("NUMADDR", ip.getWords()),
                new Parameter("BITADDR", ip.getAW()),
                new Parameter("NUMRDPT", ip.getPortCap().numReadPorts()),
                new Parameter("NUMRWPT", ip.getPortCap().numReadWritePorts()),
                new Parameter("NUMWRPT", ip.getPortCap().numWritePorts()),
                new Parameter("BITPADR", ip.getPADRW()),

                new Parameter("MEM_DELAY", ip.getLatency()),
                new Parameter("MODEROR", ip.getEcc().getErrorMode())
        ));
        // Adds one parameter per OtherPortType value, named by getNUMPTParam and holding that
        // type's port count for this IP's capability.
        for (PortCollection.OtherPortType opt : PortCollection.OtherPortType.values()) {
            params.add(new Parameter(opt.getNUMPTParam(), opt.getNumPorts(ip.getPortCap())));
        }
        AddRecursiveParams(params, ip);
    }


    /**
     * Walks down nested IPs, adding five parameters per level with the level number as suffix,
     * starting at 1; the loop stops at the first bank that is not an IP. With two IP levels over a
     * leaf bank, NUMVBNK1 and NUMVBNK2 are emitted, then the NUMWRDS group from the leaf.
     */
    private void AddRecursiveParams(List<Parameter> params2, BankLike bank) {
        int lvl = 1;
        while (bank instanceof IP) {
            IP ip = (IP) bank;
            AlgoSpec as = ip.getAlgoSpec();
            // bank advances before the parameters are built, so NUMVROW and BITVROW describe the
            // level below, not the current IP.
            bank = ip.getTypeOne().getUniqueBank();
            params.addAll(Utils.asListNonNull(
                    new Parameter("NUMVBNK" + lvl, as.getNumVBnk(ip)),
                    new Parameter("BITVBNK" + lvl, Utils.lg_nz(as.getNumVBnk(ip))),
                    new Parameter("BITPBNK" + lvl, as.getBitPBnk(ip)),
                    new Parameter("NUMVROW" + lvl, bank.getWords()),
                    new Parameter("BITVROW" + lvl, Utils.lg_nz(bank.getWords()))
            ));
            lvl = lvl + 1;
        }
        // After the loop, bank is the leaf, and its sub-packing factor and sub-packed row count
        // give the word and row parameters.
        params.addAll(Utils.asListNonNull(
                new Parameter("NUMWRDS", bank.getSubPackingFactor()),
                new Parameter("BITWRDS", Utils.lg_nz(bank.getSubPackingFactor())),
                new Parameter("NUMSROW", bank.numSubPackedRows()),
                new Parameter("BITSROW", Utils.lg_nz(bank.numSubPackedRows()))
        ));
    }


    /**
     * Packed-memory port spec; refresh ports follow the algorithm's refresh capability, and the
     * first GenPortSpec flag is set only when the IP is not a ramwrap.
     */
    private static PortSpec getPortSpec(IP ip) {
        AlgoSpec as = ip.getAlgoSpec();
        return new PortSpec(
                ip.getAlgoParams(),
                ip.getRtlcap(), AbstractPortBus.PD.PkdMem,
                ip.getPortCap(),
                new PortSpec.GenPortSpec(!ip.getRtlcap().isRamwrap(),
                        true, true, true,
                        true, as.getRtlCap().isRefresh()),
                new PortSpec.PortLenSpec(ip, false, true),
                new PortSpec.DebugPortSpec(false, ip, true),
                1,
                1,
                ip.getNumBanks(),
                ip.hasBitWritable(),
                ip.hasBankRefresh(),
                ip.hasDWSN(),
                true, false, false, ip.getRtlcap().isPseudobank()
        );
    }

    @Override
    public List<Argument> getArguments() {
        List<Argument> ret = super.getArguments();
        return ret;
    }

    @Override
    public List<Parameter> getParameters() {
        return params;
    }

    @Override
    public boolean canExpand() {
        return false;
    }

}
