/*
 * Builds a word-side packed memory bank by instantiating wspf copies of a smaller packed bank and
 * routing each port's address range to the copy that holds it. Construction runs SuperPack once.
 * SuperPack declares a chip-enable wire per port, wspf bits wide, and a local address wire per
 * addressable port. It then emits templates from WSP.stg for the address bounds, the in-copy
 * address and the delayed read mux. Each copy i is instantiated as "wsp"+i, its enables gated by
 * bit i of the port's chip-enable and its read data written to slot i of that read port's "_all"
 * wire array.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.data.WordSidePacked;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.STNode;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.VarArray;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.Addressible;
import com.lorravik.ipgen.verilog.port.ReadLikePort;

import java.util.LinkedList;
import java.util.List;

import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

@Deprecated
public class WordSuperPacked extends BankLikeModule {
    /**
     * Template and attribute names must match the names defined in WSP.stg, or getInstanceOf and
     * add fail at emission time.
     */
    private final static String T_CEN_ADDR_BOUND = "cen_addr_bounds";
    private final static String A_CEN_WIRE = "CEN_WIRE";
    private final static String A_ADDR_NAME = "ADDR_NAME";
    private final static String A_MIN_ADDR = "MIN_ADDR";
    private final static String A_MAX_ADDR = "MAX_ADDR";
    private final static String A_B_ADDR_WIRE = "B_ADDR_WIRE";

    private final static String T_CELL_ADDR_COMP = "cell_addr_comp";
    private final static String A_CELL_AW = "CELL_AW";

    private final static String A_WSPF = "WSPF";
    private final static String A_CEN_NAME = "CEN_NAME";
    private final static String A_CELL_WORDS = "CELL_WORDS";

    private final static String T_CELL_READ_DELAYED_MUX = "cell_read_delayed_mux";
    private final static String A_LATENCY = "LATENCY";
    private final static String A_READ_EN = "READ_EN";
    private final static String A_DOUT_NAME = "DOUT_NAME";
    private final static String A_DOUT_ALL = "DOUT_ALL";
    private final static String A_DW = "DW";

    /**
     * The bank replicated wspf times; its getWords sets each copy's address range and its getAW
     * sets the in-copy address width.
     */
    private final BankLike packedBank;
    private final WordSidePacked wordSidePacked;

    public WordSuperPacked(String path, String name, WordSidePacked bank,
                              EmitType emitType, BankLike packedBank, IpgenInput mgi) {
        super(AbstractPortBus.PD.IpLike, path, name, bank, false, emitType);
        this.wordSidePacked = bank;
        this.packedBank = packedBank;
        // SuperPack adds wires and template nodes itself as it runs, so those come before the bank
        // instances it returns and that are added here.
        this.addAll(SuperPack(mgi));
    }

    private List<StitchNode> SuperPack(IpgenInput mgi) {
        final int wspf = wordSidePacked.getWspf();

        // The group file is loaded from next to this class, read as Cp1252, with % delimiting
        // template expressions.
        final STGroup stg = new STGroupFile(WordSuperPacked.class.getResource("WSP.stg"),
                "Cp1252", '%', '%');

        final Wire[] cenArray = CreateCenArray();
        final Wire[] bAddrArr = CreateBAddrArr();

        // Both calls index cenArray and bAddrArr by position in getAllAddressible, so those arrays
        // must line up with that list.
        InitAllCen(wspf, cenArray, stg);
        HandleAllPorts(wspf, cenArray, bAddrArr, stg);

        final List<StitchNode> ret = new LinkedList<StitchNode>();

        final List<ReadLikePort> allReadPorts = ports.getAllReadLikePorts();
        final LinkedList<VarArray.WireArray> doutArr = new LinkedList<VarArray.WireArray>();
        // One wire array per read-like port, with wspf entries of dout width, declared before the
        // mux templates reference it; e.g. a 32-bit dout0 with wspf 4 gives dout0_all with 4
        // entries of 32 bits.
        for (int i = 0; i < allReadPorts.size(); i++) {
            final Wire doutWire = allReadPorts.get(i).getDoutPort();
            doutArr.add(new VarArray.WireArray(doutWire.getName() + "_all",
                    doutWire.size(), wspf));
            add(doutArr.get(i).declare());
        }

        //ADDING ALL THE READ PORTS and ROUTING TO DELAYED WIRES

        HandleAllReadPorts(wspf, cenArray, doutArr, stg);


        // A fresh bank module is fetched and checked for each copy.
        for (int i = 0; i < wspf; i++) {
            final BaseMemoryModule packedBankModule = packedBank.getBankModule(emitType);
            CheckSanity(packedBankModule);
            final StitchNode sn = new StitchNode(packedBankModule, "wsp" + i)
                    .add(packedBankModule.ports.common, ports.common);
            // idx advances through read, then read-write, then write ports and picks the cen,
            // address and dout entries, so getAllAddressible and getAllReadLikePorts must list
            // ports in that same order.
            int idx = 0;
            for (int j = 0; j < ports.rports.length; j++) {
                // Copy i sees a read only when the outer ren and bit i of that port's chip-enable
                // are both high; all copies share the port's b_ address.
                sn.add(packedBankModule.ports.rports[j].ren,
                        Ops.AND(ports.rports[j].ren, cenArray[idx].get(i)))
                        .add(packedBankModule.ports.rports[j].addr, bAddrArr[idx])
                        .add(packedBankModule.ports.rports[j].dout, doutArr.get(idx).get(i))
                ;
                idx++;
            }
            for (int j = 0; j < ports.rwports.length; j++) {
                sn.add(packedBankModule.ports.rwports[j].ren,
                        Ops.AND(ports.rwports[j].ren, cenArray[idx].get(i)))
                        .add(packedBankModule.ports.rwports[j].wen,
                                Ops.AND(ports.rwports[j].wen, cenArray[idx].get(i)))
                        .add(packedBankModule.ports.rwports[j].addr, bAddrArr[idx])
                        .add(packedBankModule.ports.rwports[j].dout, doutArr.get(idx).get(i))
                        .add(packedBankModule.ports.rwports[j].din, ports.rwports[j].din);
                // Bit-write lines are connected only when the port spec has bit-writable ports.
                if (ports.ps.hasBitWritable()) {
                    sn.add(packedBankModule.ports.rwports[j].bw, ports.rwports[j].bw);
                }
                idx++;
            }
            for (int j = 0; j < ports.wports.length; j++) {
                sn.add(packedBankModule.ports.wports[j].wen,
                        Ops.AND(ports.wports[j].wen, cenArray[idx].get(i)))
                        .add(packedBankModule.ports.wports[j].addr, bAddrArr[idx])
                        .add(packedBankModule.ports.wports[j].din, ports.wports[j].din);
                if (ports.ps.hasBitWritable()) {
                    sn.add(packedBankModule.ports.wports[j].bw, ports.wports[j].bw);
                }
                idx++;
            }
            // Refresh ports pass straight through to every copy and do not advance idx.
            for (int j = 0; j < ports.refrPorts.length; j++) {
                sn.add(packedBankModule.ports.refrPorts[j].refresh, ports.refrPorts[j].refresh)
                        .add(packedBankModule.ports.refrPorts[j].bank, ports.refrPorts[j].bank);
            }
            ret.add(sn);
        }
        return ret;
    }

    /**
     * For every addressable port, bit j of its cen wire gets bounds from j times the copy's word
     * count up to (j+1) times it; with 256 words, j=2 gives 512 and 768.
     */
    private void InitAllCen(int wspf, Wire[] cenArray, STGroup stg) {
        final List<Addressible> portList = ports.getAllAddressible();
        for (int i = 0; i < portList.size(); i++) {
            for (int j = 0; j < wspf; j++) {
                final ST cen_addr_bounds = stg.getInstanceOf(T_CEN_ADDR_BOUND)
                        .add(A_CEN_WIRE, cenArray[i].get(j))
                        .add(A_ADDR_NAME, portList.get(i).getAddrPort())
                        .add(A_MIN_ADDR, j * packedBank.getWords())
                        .add(A_MAX_ADDR, (j + 1) * packedBank.getWords());
                add(new STNode(cen_addr_bounds));
            }
        }
    }

    /**
     * One address-compute template per addressable port, given the copy's address width, wspf, the
     * copy's word count, the port's cen wire and its b_ address wire.
     */
    private void HandleAllPorts(int wspf, Wire[] cenArray, Wire[] bAddrArr, STGroup stg) {
        final List<Addressible> portList = ports.getAllAddressible();
        for (int i = 0; i < portList.size(); i++) {
            final ST cell_addr_comp = stg.getInstanceOf(T_CELL_ADDR_COMP)
                    .add(A_CELL_AW, packedBank.getAW())
                    .add(A_ADDR_NAME, portList.get(i).getAddrPort())
                    .add(A_WSPF, wspf)
                    .add(A_CEN_NAME, cenArray[i])
                    .add(A_CELL_WORDS, packedBank.getWords())
                    .add(A_B_ADDR_WIRE, bAddrArr[i]);
            add(new STNode(cell_addr_comp));
        }
    }

    /**
     * One delayed mux per read-like port, fed the inherited LATENCY and DW together with the
     * port's cen, ren, dout and _all array.
     */
    private void HandleAllReadPorts(int wspf, Wire[] cenArray, LinkedList<VarArray.WireArray> doutAll, STGroup stg) {
        final List<ReadLikePort> readPorts = ports.getAllReadLikePorts();

        for (int i = 0; i < readPorts.size(); i++) {
            final ST cell_read_delayed_mux = stg.getInstanceOf(T_CELL_READ_DELAYED_MUX)
            .add(A_CEN_NAME, cenArray[i])
            .add(A_WSPF, wspf)
            .add(A_LATENCY, LATENCY)
            .add(A_READ_EN, readPorts.get(i).getRenPort())
            .add(A_DOUT_NAME, readPorts.get(i).getDoutPort())
            .add(A_DOUT_ALL, doutAll.get(i))
            .add(A_DW, DW);
            this.add(new STNode(cell_read_delayed_mux));
        }
    }

    private Wire[] CreateCenArray() {
        // Sized by the total port count, with wires named cen_0, cen_1 and so on, each wspf bits
        // wide.
        final Wire[] ret = new Wire[ps.pc.numPorts()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new Wire("cen_" + i, wordSidePacked.getWspf());
            ret[i].declare(this);
        }
        return ret;
    }

    private Wire[] CreateBAddrArr() {
        final List<Addressible> portList = ports.getAllAddressible();
        final Wire[] ret = new Wire[portList.size()];
        for (int i = 0; i < ret.length; i++) {
            // Named "b_" plus the port's address name, with the width of the replicated bank's
            // address.
            ret[i] = new Wire("b_" + portList.get(i).getAddrPort().getName(), packedBank.getAW())
                    .declare(this);
        }
        return ret;
    }

    @Override
    public boolean canExpand() {
        return true;
    }

    private void CheckSanity(BaseMemoryModule packedBankModule) {
        // A mismatch throws IpgenRuntimeException, which stops construction before this copy is
        // stitched in.
        if(!packedBankModule.ps.PortPropNCountMathc(this.ps)) {
            throw new IpgenRuntimeException("PortSpec mismatch for word packed.");
        }
    }

    @Override
    public List<Parameter> getParameters() {
        // No parameters are emitted for this module.
        return new LinkedList<Parameter>();
    }

}
