/*
 * Builds the memory module for an IP by collecting Verilog parameters for the IP and for each
 * flattened type group, and by instantiating one core bank module per macro of each type. Port
 * specs are computed statically before construction. The constructor then records the IP and the
 * per-type port lists and adds the IP-wide parameters. For each type it stitches that type's banks
 * and appends its T-prefixed parameters. The accumulated list is exposed through getAllParameters,
 * while getParameters stays empty.
 */
package com.lorravik.ipgen.ip.core;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.FlopStage;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RefreshUtils;
import com.lorravik.ipgen.ip.data.AlgoSpec;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitInput;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.data.TypeGroup;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.ip.module.MMPorts;
import com.lorravik.ipgen.ip.module.MemLikeModule;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;

import java.util.LinkedList;
import java.util.List;

public class CoreMemModule extends MemLikeModule
{
    /**
     * Filled in construction order: IP-wide parameters first, then one block per type in type-id
     * order. getAllParameters hands out this same list, not a copy.
     */
    List<Parameter> params = new LinkedList<Parameter>();
    private final IP ip;
    private final MMPorts mmin;

    public CoreMemModule(String prefix, String path, String name, IP ip, EmitType emitType, AbstractPortBus.PD pd, boolean declareAllPorts, MMPorts mmin)
    {
        this(prefix, path, name, null, ip, emitType, pd, declareAllPorts, mmin);
    }

    /**
     * The module name gains "_mem" plus the emit type's suffix, and the path goes through the emit
     * type's subdirectory mapping.
     */
    public CoreMemModule(String prefix, String path, String name, String suffix, IP ip, EmitType emitType, AbstractPortBus.PD pd, boolean declareAllPorts, MMPorts mmin)
    {
        super(true,
              prefix, emitType.getSubDirPath(path), name + "_mem" + emitType.getSuffix(),
              getPortSpec(pd, ip, emitType, declareAllPorts),
              new PortSpec.DebugPortSpec(false, ip, declareAllPorts));

        // ip and mmin must be assigned before AddIpParams and StitchType run, because AddParams
        // reads the ip field and StitchType indexes mmin's per-type lists.
        this.ip = ip;
        this.mmin = mmin;

        AddIpParams(ip);

        // Type ids are 1-based, so loop index i maps to id i+1; with three types the ids are 1, 2
        // and 3.
        for (int i=0; i < ip.getNumFlattenedTypes(); i++)
        {
            TypeGroup t = ip.getFlattenedTypeById(i+1);
            StitchType(i+1, t, emitType, name);
        }

        if (ip.isTop())
        {
            ports.Operate(this, common);
        }
    }

    private void AddIpParams(IP ip)
    {
        // IP_BITWIDTH and IP_BITVBNK are Utils.lg of the bit count and the virtual bank count, so
        // they follow IP_WIDTH and IP_NUMVBNK.
        AlgoSpec as = ip.getAlgoSpec();
        params.addAll(Utils.asListNonNull(new Parameter("IP_WIDTH", ip.getBits()),
                                          new Parameter("IP_BITWIDTH", Utils.lg(ip.getBits())),
                                          new Parameter("IP_NUMADDR", ip.getWords()),
                                          new Parameter("IP_BITADDR", ip.getAW()),
                                          new Parameter("IP_NUMVBNK", as.getNumVBnk(ip)),
                                          new Parameter("IP_BITVBNK", Utils.lg(as.getNumVBnk(ip))),
                                          new Parameter("IP_SECCBITS", as.getEccStateBits(ip)),
                                          new Parameter("IP_SECCDWIDTH", as.getEccdStateWidth(ip)),
                                          new Parameter("IP_BITPBNK", as.getBitPBnk(ip))));

        // Each flop-stage parameter appears only when the algorithm's RTL capability supports that
        // stage, so the emitted set differs per algorithm.
        if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopin))
         {
            params.add(new Parameter("FLOPIN", ip.getFlopin()));
        }

        if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopout))
         {
            params.add(new Parameter("FLOPOUT", ip.getFlopout()));
        }

        // The CRC, ECC, parity, memory/command flop and soft-error parameters are emitted only for
        // the top-level IP.
        if (ip.isTop())
        {
            if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopcrc))
             {
                params.add(new Parameter("FLOPCRC", ip.getFlopcrc()));
            }
            
            if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopecc))
             {
                params.add(new Parameter("FLOPECC", ip.getFlopecc()));
            }
            

            // Each enable is emitted only if the RTL supports that ECC flavour; its value says
            // whether the IP's ECC setting includes it.
            if (as.getRtlCap().isEcc())
             {
                params.add(new Parameter("IP_ENAECC", ip.getEcc().hasECC()));
            }
            if (as.getRtlCap().isHec())
             {
                params.add(new Parameter("IP_ENAHEC", ip.getEcc().hasHEC()));
            }
            if (as.getRtlCap().isQec())
             {
                params.add(new Parameter("IP_ENAQEC", ip.getEcc().hasQEC()));
            }
            if (as.getRtlCap().isOec())
             {
                params.add(new Parameter("IP_ENAOEC", ip.getEcc().hasOEC()));
            }

            // Starts from the default data-bit count, which the default branch keeps; HEC, QEC and
            // OEC request it with arguments 2, 4 and 8.
            int eccDataBits = as.getEccDataBits(ip);
            switch (ip.getEcc())
            {
                case ECC:
                    eccDataBits = as.getEccDataBits(ip);
                    break;
                case HEC:
                    eccDataBits = as.getEccDataBits(ip, 2);
                    break;
                case QEC:
                    eccDataBits = as.getEccDataBits(ip, 4);
                    break;
                case OEC:
                    eccDataBits = as.getEccDataBits(ip, 8);
                    break;
                default:
                    break;
            }
            // IP_DECCBITS is emitted only when the RTL supports some ECC form, carrying whichever
            // count the switch chose.
            if (as.getRtlCap().isSomeECC())
                params.add(new Parameter("IP_DECCBITS", eccDataBits));

            if (as.getRtlCap().isParity())
            {
                params.add(new Parameter("IP_ENAPAR", ip.getEcc().hasParity()));
            }

            // FLOPMEM and FLOPCMD are left out when the memory models already handle flops
            // themselves.
            if (!ip.getMgi().memoryModelsHandleFlops())
            {
                if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopmem))
                {
                    params.add(new Parameter("FLOPMEM", ip.getFlopmem()));
                }
                if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopcmd))
                {
                    params.add(new Parameter("FLOPCMD", ip.getFlopcmd()));
                }
            }
            // IP_ENAEXT is added when the RTL supports a soft-error port and some bank has one.
            if (this.hasSerrPortAsParity(ip))
            {
                params.add(new Parameter("IP_ENAEXT", true));
            }
        }

        // IP_REFRESH encodes blocking refresh as 1 or 0; IP_REFFREQ floors the refresh frequency
        // before the int cast, so 12.7 becomes 12.
        if (ip.getAlgoSpec().getRtlCap().isRefresh())
         {
            params.add(new Parameter("IP_REFRESH", ip.needsBlockingRefresh() ? 1 : 0));
            params.add(new Parameter("IP_REFFREQ", (int)Math.floor(ip.getRefreshFrequency())));
            // booleanValue() unboxes the Boolean, so hasHalfRefresh must not return null here.
            params.add(new Parameter("IP_REFFRHF", ip.hasHalfRefresh().booleanValue()));
        }

        // Algorithm-specific parameters go last, after all generic IP parameters.
        params.addAll(as.getAlgoParams(ip));
    }

    /**
     * Instantiates one core bank module per macro of the type, then appends the type's parameters.
     * mmin's lists are 0-based, hence typeId - 1: macro 0 of type 2 becomes instance t2_bank0 and
     * reads entry 1 of psList and portList.
     */
    private void StitchType(int typeId, TypeGroup t, EmitType emitType, String prefix)
    {
        BankLike uniqueBank = t.getUniqueBank();
        for (int i=0; i < t.getNumMacros(); i++)
        {
            BankLikeModule m = uniqueBank.getCoreBankModule(emitType,
                                                            mmin.psList.get(typeId -1),
                                                            mmin.portList.get(typeId -1),
                                                            i);
            StitchNode sn = new StitchNode(m, "t" + typeId + "_bank" + i)
                .add(m, this, i, typeId-1);

            add(sn);
        }
        // Runs after all of this type's banks are stitched, so each type's parameter block follows
        // the IP-wide ones in type order.
        AddParams(typeId, t, uniqueBank, emitType);
    }

    /**
     * Names every parameter through fixP with the type id, so type 1's WIDTH, NUMVBNK and the rest
     * carry a T1 prefix and several types can share one module without clashing.
     */
    private void AddParams(int typeId, TypeGroup t, BankLike uniqueBank, EmitType emitType)
    {
        params.addAll(Utils.asListNonNull(new Parameter(fixP(typeId, "WIDTH"), t.getBits()),
                                          new Parameter(fixP(typeId, "NUMVBNK"), t.getNumMacros()),
                                          new Parameter(fixP(typeId, "BITVBNK"), Utils.lg(t.getNumMacros())),
                                          new Parameter(fixP(typeId, "DELAY"), t.getLatency()),                                          
                                          new Parameter(fixP(typeId, "NUMVROW"), t.getMaxWordsPerBank()),
                                          new Parameter(fixP(typeId, "BITVROW"), t.getMaxAddrWidth())
                                          ));
        
        BankLike ub = t.getUniqueBank();
        int bitwspf = 0;
        // BITWSPF is 0 when the word-side packing factor is a power of two, e.g. 4, and Utils.lg
        // of the factor otherwise, e.g. lg(6) for 6.
        if (!Utils.isPowerOf2(ub.getWSPFactor()))
            bitwspf = Utils.lg(ub.getWSPFactor());
        params.add(new Parameter(fixP(typeId, "BITWSPF"), bitwspf));
        // NUMWRDS and BITWRDS are fixed at 1 and 0, and NUMSROW repeats the max words per bank
        // already used for NUMVROW.
        params.add(new Parameter(fixP(typeId, "NUMWRDS"), 1));
        params.add(new Parameter(fixP(typeId, "BITWRDS"), 0));
        params.add(new Parameter(fixP(typeId, "NUMSROW"), t.getMaxWordsPerBank()));
        params.add(new Parameter(fixP(typeId, "BITSROW"), Utils.lg(t.getMaxWordsPerBank())));
        params.add(new Parameter(fixP(typeId, "PHYWDTH"), ub.getBits()));
        

        // Refresh geometry is emitted only when the RTL supports refresh and this type needs bank
        // refresh. It reads the first used cell, so the unique bank must report at least one.
        if (ip.getAlgoSpec().getRtlCap().isRefresh() && t.needsBankRefresh())
        {
            
            Cell uc = ub.getCellsUsed().get(0).getCell();
            params.add(new Parameter(fixP(typeId, "NUMRBNK"), ub.getNumRefreshBanks()));
            params.add(new Parameter(fixP(typeId, "BITRBNK"), ub.getBRW()));

            int refreshRows = RefreshUtils.getRefreshRows(uc);

            params.add(new Parameter(fixP(typeId, "NUMRROW"), refreshRows));
            params.add(new Parameter(fixP(typeId, "BITRROW"), Utils.lg(refreshRows)));
            params.add(new Parameter(fixP(typeId, "NUMPROW"), t.getMaxPhysicalWordsPerBank()));
            params.add(new Parameter(fixP(typeId, "BITPROW"), Utils.lg(t.getMaxPhysicalWordsPerBank())));
        }

        if (ub.getPortCap().pseudo())
        {
            // For pseudo-port banks, ISDCR is true exactly when the cell reports two concurrent
            // refreshes.
            Cell uc = ub.getCellsUsed().get(0).getCell();
            params.add(new Parameter(fixP(typeId, "ISDCR"), uc.getNumConcurrentRefresh() == 2));
            params.add(new Parameter(fixP(typeId, "M_NUMVBNK"), ub.getBanks()));
            params.add(new Parameter(fixP(typeId, "M_BITVBNK"), Utils.lg(ub.getBanks())));
        }

        if (ip.getAlgoSpec().getRtlCap().isRefresh() && ub.hasDWSN())
        {
            params.add(new Parameter(fixP(typeId, "BITDWSN"), ub.getMMDWSNW()));
            List<Integer> dwsnMap = ub.getDWSNMap();
            // At most 16 NUMDWS entries are emitted; a map of 20 values yields NUMDWS0 through
            // NUMDWS15 and drops the rest.
            for (int i=0; i < dwsnMap.size() && i < 16; i++)
            {
                params.add(new Parameter(fixP(typeId, "NUMDWS"+i), dwsnMap.get(i)));
            }
        }

        // Pulls in the parameters of the unique bank's memory-like module and renames each with
        // this type's T prefix before adding it.
        MemLikeModule m = uniqueBank.getMemLikeModule(new EmitInput(emitType, null));
        for (Parameter p : m.getAllParameters())
        {
            p.PrefixName("T" +typeId);
            params.add(p);
        }
    }

    private String fixP(int typeId, String name)
    {
        return EmitUtils.prefix("T" + ""+typeId, name);
    }

    /**
     * Static because it runs inside the super(...) call, before any instance field exists. Returns
     * one port spec per flattened type, each first built for the type's unique bank with its macro
     * count and then rebuilt with overrides.
     */
    private static List<PortSpec> getPortSpec(AbstractPortBus.PD pd, IP ip, EmitType emitType, boolean declareAllPorts)
    {
        List<PortSpec> ret = new LinkedList<PortSpec>();
        
        for (TypeGroup t : ip.getFlattenedTypes())
        {
            BankLike ub = t.getUniqueBank();
            PortSpec ps = new PortSpec(new PortSpec(pd, 
                                                    ub,
                                                    false /* hierarchical */,
                                                    true,
                                                    declareAllPorts,
                                                    false), t.getNumMacros());

            // With declareAllPorts on an inverted bus for a 1RW bank with RTL refresh support,
            // bank-refresh and DWSN ports are forced on; otherwise the base spec decides. The
            // soft-error port is forced by declareAllPorts plus RTL soft-error support alone.
            boolean hasBankRefresh = (declareAllPorts && pd.isInverted() && ps.pc.equals(PortCapability.PC_1RW) && ip.getAlgoSpec().getRtlCap().isRefresh()) ? true : ps.hasBankRefresh();
            boolean hasDWSN = (declareAllPorts && pd.isInverted() && ps.pc.equals(PortCapability.PC_1RW) && ip.getAlgoSpec().getRtlCap().isRefresh()) ? true : ps.hasDWSN();
            boolean hasSerrPort = (declareAllPorts && ip.getAlgoSpec().rtlCap.isSerrport()) ? true : ps.hasSErr();



            PortSpec.PortLenSpec origPLSpec = ps.getLenSpec();
            // Copies the base length spec but replaces its DWSN width with the unique bank's MM
            // DWSN width.
            PortSpec.PortLenSpec newPortLenSpec = new PortSpec.PortLenSpec(origPLSpec.getAW(), origPLSpec.getDW(), origPLSpec.getBRW(), origPLSpec.getPADRW(), origPLSpec.getBANKAW(), ub.getMMDWSNW(), origPLSpec.getWORDS());
            // Inverted buses never get the debug port; the other debug fields carry over from the
            // base spec.
            PortSpec.DebugPortSpec newDbgPortSpec = new PortSpec.DebugPortSpec(pd.isInverted() ? false : ps.hasDbgPort(), ps.hasDbgRefresh(), ps.getDbgAW(), ps.getDbgDW(), ps.getDbgBW(), ps.getDbgRW());

            // On inverted buses, bit-writability follows the RTL's subpacking capability instead
            // of the base spec; mmBENBRC and bitmass are always false.
            PortSpec portSpec = new PortSpec(ip.getAlgoParams(), ip.getRtlcap(),
                                             pd, //unchanged
                                             ps.pc, //unchanged
                                             ps.getGenSpec(),
                                             newPortLenSpec,
                                             newDbgPortSpec,
                                             ps.getInstanceCount(),
                                             ps.getCellCount(),
                                             ps.getBankCount(),  
                                             pd.isInverted() ? ip.getAlgoSpec().getRtlCap().isSubpacking() : ps.hasBitWritable(),
                                             hasBankRefresh,
                                             hasDWSN, 
                                             false, //mmBENBRC
                                             hasSerrPort,
                                             false, //bitmass
                                             false
                                             );

            ret.add(portSpec);
        }

        return ret;
    }

    /**
     * Returns a fresh empty list; the accumulated parameters are reachable only through
     * getAllParameters.
     */
    public List<Parameter> getParameters()
    {
        return new LinkedList<Parameter>();
    }

    public boolean canExpand()
    {
        return true;
    }

    public List<Parameter> getAllParameters()
    {
        return params;
    }

    /**
     * Returns false straight away when the RTL has no soft-error port; otherwise returns true if
     * any type's unique bank reports one. It scans getTypes() rather than the flattened types.
     */
    private boolean hasSerrPortAsParity(IP ip)
    {
        boolean hasSErrPort = false;

        if (!ip.getAlgoSpec().rtlCap.isSerrport())
        {
            return false;
        }

        for (TypeGroup t : ip.getTypes().values())
        {
            BankLike ubank = t.getUniqueBank();
            if (ubank.hasSerr())
            {
                hasSErrPort = true;
            }
        }
        return hasSErrPort;
    }
}
