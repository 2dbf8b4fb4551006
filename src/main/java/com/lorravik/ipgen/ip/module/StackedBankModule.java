/*
 * Builds a memory that stacks several banks end to end in one address space, so a large word range
 * is served by a list of smaller banks. Each port's global address is decoded into a one-hot
 * per-bank enable. That enable gates the port's read and write strobes into every bank instance,
 * and each bank sees the address rebased to its own start word. Read enables are also piped
 * through LATENCY clocked stages so the output multiplexer picks the bank whose data is arriving.
 * The constructor must fill wordRanges before StackPack runs, since every decoder reads it.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitInput;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.data.StackedBanks;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Blocks;
import com.lorravik.ipgen.verilog.base.Conditions;
import com.lorravik.ipgen.verilog.base.ForLoop;
import com.lorravik.ipgen.verilog.base.IfNode;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Reg;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.VarArray;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.Addressible;
import com.lorravik.ipgen.verilog.port.ReadLikePort;

import java.util.LinkedList;
import java.util.List;

public class StackedBankModule extends BankLikeModule{
    private final List<BankLike>     bankList;
    /**
     * Number of stacked banks. It is also the width of each per-port enable vector and the length
     * of each dout wire array.
     */
    private final int                wspf;
    private final Integer[]          wordRanges;

    public StackedBankModule(String path, String name, StackedBanks sb, EmitType emitType,
                                  List<BankLike> bankList,
                                  IpgenInput mgi) {
        super(AbstractPortBus.PD.IpLike, path, name, sb, false, emitType);
        this.bankList=bankList;
        wspf=bankList.size();
        // cumulative word offsets: bank i covers [wordRanges[i], wordRanges[i+1])
        wordRanges=new Integer[wspf + 1];
        wordRanges[0]=0;
        for(int i=0; i < wspf; i++) {
            // Banks of 16 and 32 words give wordRanges {0, 16, 48}; the last entry is the total
            // word count.
            wordRanges[i + 1]=wordRanges[i] + bankList.get(i).getWords();
        }
        // StackPack declares its signals and always blocks on this module as it goes, and returns
        // one instance per bank for addAll.
        addAll(StackPack(mgi));
    }

    private List<StitchNode> StackPack(IpgenInput mgi) {
        // The enables, delayed enables and dout wires are built before any bank is instantiated
        // because every instance connection below refers to them.
        List<Reg>    cenArray=InitAllCen();
        List<VarArray.RegArray>      delayedCen=InitDelayedCen(cenArray);
        List<VarArray.WireArray>    doutWires=InitDoutWires(delayedCen);
        List<StitchNode>      ret=new LinkedList<>();
        for(int i=0; i < wspf; i++) {
            // A separate unwrapped module is requested for each bank and instantiated as wsp0,
            // wsp1 and so on.
            BaseMemoryModule packedBankModule=bankList.get(i).getBankModuleNoWrap(new EmitInput(emitType, null));
            List<Wire>  addrWires=CalculateAddrWires(i, packedBankModule, cenArray);
            CheckSanity(packedBankModule);
            StitchNode sn=new StitchNode(packedBankModule, "wsp" + i).add(packedBankModule.ports.common, ports.common);
            // idx counts ports in the order read, read-write, write and selects the matching entry
            // of cenArray, addrWires and doutWires, so those lists must follow that same port
            // order.
            int idx=0;
            for(int j=0; j < ports.rports.length; j++) {
                // The bank's read enable is the top-level enable ANDed with this bank's bit of the
                // decoded enable. Because the ranges are disjoint, at most one bank sees an access
                // for a given address; bank and dwsn signals go to every bank unchanged.
                sn.add(packedBankModule.ports.rports[j].ren,   Ops.AND(ports.rports[j].ren, cenArray.get(idx).get(i)))
                        .add(packedBankModule.ports.rports[j].addr,  addrWires.get(idx))
                        .add(packedBankModule.ports.rports[j].dout,  doutWires.get(idx).get(i));
                if(ports.ps.hasBankAddress()) sn.add(packedBankModule.ports.rports[j].bank,  ports.rports[j].bank);
                if(ports.ps.hasDWSN()) sn.add(packedBankModule.ports.rports[j].dwsn,  ports.rports[j].dwsn);
                idx++;
            }
            for(int j=0; j < ports.rwports.length; j++) {
                // Read-write ports gate both ren and wen this way, so a write reaches only the
                // bank that owns the address while din and bw fan out to all banks.
                sn.add(packedBankModule.ports.rwports[j].ren,   Ops.AND(ports.rwports[j].ren, cenArray.get(idx).get(i)))
                        .add(packedBankModule.ports.rwports[j].wen,   Ops.AND(ports.rwports[j].wen, cenArray.get(idx).get(i)))
                        .add(packedBankModule.ports.rwports[j].addr,   addrWires.get(idx))
                        .add(packedBankModule.ports.rwports[j].dout,  doutWires.get(idx).get(i))
                        .add(packedBankModule.ports.rwports[j].din,  ports.rwports[j].din);
                if(ports.ps.hasBitWritable()) sn.add(packedBankModule.ports.rwports[j].bw,  ports.rwports[j].bw);
                if(ports.ps.hasBankAddress()) sn.add(packedBankModule.ports.rwports[j].bank,  ports.rwports[j].bank);
                if(ports.ps.hasDWSN()) sn.add(packedBankModule.ports.rwports[j].dwsn,  ports.rwports[j].dwsn);
                idx++;
            }
            for(int j=0; j < ports.wports.length; j++) {
                sn.add(packedBankModule.ports.wports[j].wen,   Ops.AND(ports.wports[j].wen, cenArray.get(idx).get(i)))
                        .add(packedBankModule.ports.wports[j].addr,   addrWires.get(idx))
                        .add(packedBankModule.ports.wports[j].din,  ports.wports[j].din);
                if(ports.ps.hasBitWritable()) sn.add(packedBankModule.ports.wports[j].bw,  ports.wports[j].bw);
                if(ports.ps.hasBankAddress()) sn.add(packedBankModule.ports.wports[j].bank,  ports.wports[j].bank);
                if(ports.ps.hasDWSN()) sn.add(packedBankModule.ports.wports[j].dwsn,  ports.wports[j].dwsn);
                idx++;
            }
            // Refresh and its bank select are wired straight through, so every bank receives the
            // same refresh.
            for(int j=0; j < ports.refrPorts.length; j++) {
                sn.add(packedBankModule.ports.refrPorts[j].refresh,   ports.refrPorts[j].refresh).add(packedBankModule.ports.refrPorts[j].bank,   ports.refrPorts[j].bank);
            }
            ret.add(sn);
        }
        return ret;
    }

    /**
     * Builds a rebased address for each addressable port of one bank. The port's combinational
     * block is added once per call, so there is one such block per bank.
     */
    private List<Wire> CalculateAddrWires(int index, BaseMemoryModule packedBankModule, List<Reg> cenArray) {
        List<Wire> ret=new LinkedList<>();
        List<Addressible> portList = packedBankModule.ports.getAllAddressible();
        Blocks.AlwaysComb  ac=new Blocks.AlwaysComb();
        for(int i=0; i < portList.size(); i++) {
            Wire  addrPort = portList.get(i).getAddrPort();

            Reg   cur=new Reg(addrPort.getName() + "_reg_" + index, addrPort.size()).declare(this);
            // Outside the enable the register is driven to X, so a bank's address is undefined
            // whenever that bank is not selected.
            ac.add(cur.assign(new Wire.TieX(addrPort.size())));

            // local address = global address minus the bank's start offset
            IfNode  ifnode=new IfNode(Conditions.EQ(cenArray.get(i).get(index), new Wire.TieHigh(1)));
            // The top-level addressable ports are indexed with the sub-bank's port index, so both
            // lists must come in the same order. With wordRanges {0, 16, 48}, global address 20
            // selects bank 1 and becomes local address 20 - 16 = 4.
            ifnode.add(cur.assign(Ops.SUB(ports.getAllAddressible().get(i).getAddrPort(), new Wire.Cosnt(wordRanges[index]))));
            ac.add(ifnode);

            // The wire follows the register through a continuous assign, and the bank index in its
            // name keeps each bank's set distinct.
            Wire  addrWire = new Wire(addrPort.getName() + "_wire_" + index, addrPort.size()).declare(this);
            add(addrWire.assign(cur));
            ret.add(addrWire);
        }
        add(ac);
        return ret;
    }

    /**
     * Builds one output multiplexer per read-like port. Each bank drives one entry of a wire
     * array, and a loop over the banks copies the entry whose delayed enable is set into the
     * register behind the top-level dout.
     */
    private List<VarArray.WireArray> InitDoutWires(List<VarArray.RegArray> delayedCen) {
        LinkedList<VarArray.WireArray>  ret=new LinkedList<>();
        List<ReadLikePort> portList = ports.getAllReadLikePorts();
        Blocks.AlwaysComb  ac=new Blocks.AlwaysComb();
        ForLoop.ForVar var = new ForLoop.ForVar("i", ac);
        ForLoop  f=new ForLoop(var).initzero().tillMax(wspf).increment();
        for(int i=0; i < portList.size(); i++) {
            Reg   doutReg=new Reg(portList.get(i).getDoutPort().getName() + "_reg", DW).declare(this);
            add(portList.get(i).getDoutPort().assign(doutReg));
            // If no bank is selected, for example for an address past the last bank, dout stays X.
            ac.add(doutReg.assign(new Wire.TieX(DW)));
            VarArray.WireArray  doutWires= new VarArray.WireArray(portList.get(i).getDoutPort().getName() + "_wsp", DW, wspf);
            doutWires.declare(this);
            // Stage LATENCY-1 holds the enable sampled LATENCY clock edges earlier, which lines
            // the select up with the read issued that many cycles before.
            IfNode  ifNode=new IfNode(Conditions.EQ(delayedCen.get(i).get(LATENCY.intValue() -1).get(var), Integer.valueOf(1)));
            ifNode.add(doutReg.assign(doutWires.get(var)));
            f.add(ifNode);
            ret.add(doutWires);
        }
        ac.add(f);
        add(ac);
        return ret;
    }

    /**
     * Shifts each read-like port's enable vector through LATENCY registered stages in one clocked
     * block. On each edge, stage 0 loads the current enable and every later stage copies the one
     * before it.
     */
    private List<VarArray.RegArray> InitDelayedCen(List<Reg> cenArray) {
        LinkedList<VarArray.RegArray>  ret=new LinkedList<>();
        List<ReadLikePort> portList = ports.getAllReadLikePorts();
        Blocks.AlwaysAtPosedge atpe=new Blocks.AlwaysAtPosedge(ports.common.clk);
        ForLoop.ForVar  var = new ForLoop.ForVar("i", atpe);
        ForLoop  f=new ForLoop(var).initzero().tillMax(LATENCY).increment();
        IfNode  ifNode=new IfNode(Conditions.GT(var, 0));
        IfNode.ElseNode  elseNode=ifNode.elseNode();
        for(int i=0; i < portList.size(); i++) {
            VarArray.RegArray delayedCen=new VarArray.RegArray(("cen_late_" + i), wspf, LATENCY);
            delayedCen.declare(this);
            ifNode.add(delayedCen.get(var).assignNonBlocking(delayedCen.get(var + "-1")));
            // cenArray is indexed here by read-like position, so the addressable list must begin
            // with the read-like ports in the same order.
            elseNode.add(delayedCen.get(var).assignNonBlocking(cenArray.get(i)));
            ret.add(delayedCen);
        }
        f.add(ifNode);
        atpe.add(f);
        add(atpe);
        return ret;
    }

    /**
     * Decodes each addressable port's address into a one-hot enable cen_<n> of wspf bits. All bits
     * start low, then bit j is set when the address lies in [wordRanges[j], wordRanges[j+1]). With
     * ranges {0, 16, 48}, address 5 sets bit 0, and address 48 or above leaves every bit low.
     */
    private List<Reg> InitAllCen() {
        List<Reg>  ret=new LinkedList<>();
        List<Addressible> portList = ports.getAllAddressible();
        Blocks.AlwaysComb  ac=new Blocks.AlwaysComb();
        ForLoop.ForVar var = new ForLoop.ForVar("i", ac);
        ForLoop  f=new ForLoop(var).initzero().tillMax(wspf).increment();
        for(int i=0; i < portList.size(); i++) {
            Reg cur=new Reg(("cen_" + i), wspf).declare(this);
            Wire  addrPort=portList.get(i).getAddrPort();
            ac.add(cur.assign(new Wire.TieLow(wspf)));
            for(int j=0; j < wspf; j++) {
                IfNode  ifnode=new IfNode(Conditions.AND(Conditions.GTE(addrPort, wordRanges[j]), Conditions.LT(addrPort, wordRanges[j + 1])));
                ifnode.add(cur.get(j).assign(new Wire.TieHigh(1)));
                f.add(ifnode);
            }
            ret.add(cur);
        }
        ac.add(f);
        add(ac);
        return ret;
    }

    @Override
    public boolean canExpand() {return true;}

    /**
     * Throws IpgenRuntimeException when the bank's port spec fails PortPropNCountMathc against
     * this module's. The port loops in StackPack index both modules' port arrays with the same j,
     * so the two specs must line up.
     */
    private void CheckSanity(BaseMemoryModule packedBankModule) {
        if(!packedBankModule.ps.PortPropNCountMathc(ps))
            throw new IpgenRuntimeException("PortSpec mismatch for word packed.");
    }
}
