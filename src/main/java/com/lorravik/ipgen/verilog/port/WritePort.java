/*
 * Models one write port of a generated memory and stitches it to the write port of another block.
 * The constructor picks the address shape from the spec: either a single address or, with
 * pseudobanks, a row address plus a pseudobank address. It adds clock, reset, bit-write, bank and
 * DWSN signals only for the features the spec enables. Stitch always connects write enable and
 * data, and connects each optional signal only when both sides have that feature. StitchNull parks
 * an unused port with write enable tied low. The suffix scheme and accessors let callers use the
 * port through WriteLikePort.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Argument.AddressType;
import com.lorravik.ipgen.verilog.base.Argument.ArgType;
import com.lorravik.ipgen.verilog.base.Argument.BitControlType;
import com.lorravik.ipgen.verilog.base.Argument.CommonType;
import com.lorravik.ipgen.verilog.base.Argument.ControlType;
import com.lorravik.ipgen.verilog.base.Argument.DataType;
import com.lorravik.ipgen.verilog.base.Argument.FunctionalType;
import com.lorravik.ipgen.verilog.base.Argument.IWireType;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.base.Wire.TieHigh;
import com.lorravik.ipgen.verilog.base.Wire.TieLow;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.List;

import static com.lorravik.ipgen.verilog.port.WritePort.WritePortEnum.*;

public class WritePort extends AbstractPortBus implements WriteLikePort {

    //DEFINE PORTS
    public final Argument wen = NewArg(1,WRITE), wr_clk, wr_rst, din, addr, bank_addr, row_addr,bank,dwsn,bw;

    /**
     * The packed-style name differs from the plain name for the address, row, bank-address and
     * DWSN signals; for example, addr becomes wr_adr under packed naming.
     */
    @RequiredArgsConstructor
    enum WritePortEnum implements ArgInitIfc {
        WRITE("write", "write", ArgType.input, ControlType.WriteEn),
        WRITE_CLK("wr_clk", "wr_clk", ArgType.input, CommonType.clk),
        WRITE_RST("wr_rst", "wr_rst", ArgType.input, CommonType.reset),
        ADDR("addr", "wr_adr", ArgType.input, AddressType.Address),
        ROWADDR("row_addr", "wr_radr", ArgType.input, AddressType.RowAddr),
        BANKADDR("bank_addr", "wr_badr", ArgType.input, AddressType.PseudoBankAddr),
        DIN("din", "din", ArgType.input, DataType.din),
        DWSN("dwsn", "wr_dwsn", ArgType.input, FunctionalType.DWSN),
        BW("bw", "bw", ArgType.input, BitControlType.BWriteEn),
        BANK("bank", "bank", ArgType.input, AddressType.BankAddr);

        private final String name, pkdName;

        @Override
        public String getName(PD pd){
            return pd.isPkdStyle() ? pkdName : name;
        }

        private final ArgType direction;

        @Override
        public ArgType getDefaultDirection() {
            return direction;
        }

        @Getter
        private final IWireType portType;
    }

    /**
     * Constructor for Write Port
     *
     * @param prefix - IP prefix
     * @param index  - Port index
     * @param ps     - Port specification
     */
    public WritePort(String prefix, int index, PortSpec ps) {
        super(prefix, getPortSuffix(ps, index), ps, ps.numWritePorts());
        wr_clk = ps.hasSepClk() ? NewArg(1,WRITE_CLK) : null;
        wr_rst = ps.hasSepClk() ? NewArg(1,WRITE_RST) : null;
        // Pseudobank mode drops the flat address, so either addr or the pair row_addr and
        // bank_addr is non-null, never both.
        addr = ps.hasPseudobank() ? null : NewArg(ps.AW(),ADDR);
        //Pseudobank functionality requires the row_addr, bank_addr participation
        row_addr = ps.hasPseudobank() ? NewArg(ps.RowAW(),ROWADDR) : null;
        bank_addr = ps.hasPseudobank() ? NewArg(ps.PseudoBankAW(),BANKADDR) : null;
        din = NewArg(ps.DW(),DIN);
        // The bit-write enable has one bit per data bit, so a 64-bit data width gives a 64-bit bw.
        bw = ps.hasBitWritable() ? NewArg(ps.DW(),BW) : null;
        bank = ps.hasBankAddress() ? NewArg(ps.BankAW(),BANK) : null;
        dwsn= ps.hasDWSN() ? NewArg(ps.DWSNW(),DWSN) : null;
    }

    @Override
    public List<Argument> getArguments() {
        // Optional arguments are null when their feature is off, so the content of this list
        // depends on the spec.
        return Utils.asListNonNull(
                wen,wr_clk,wr_rst,addr,row_addr,bank_addr,bank,din,bw,dwsn
        );
    }

    public StitchNode Stitch(StitchNode sn, AbstractPortBus port, Integer iterationIdx, Integer portIdx) {
        // Stitching to any bus that is not a WritePort fails with a runtime exception.
        if(!(port instanceof WritePort))
            throw new RuntimeException("Cannot stitch WritePort to " + port.getClass());
        return Stitch(sn, (WritePort) port, iterationIdx, portIdx);
    }

    public StitchNode Stitch(StitchNode sn, WritePort wport, Integer iterationIdx, Integer portIdx) {
        CheckSanity(this, wport);
        setStitched();

        //At least the write enable port exists
        sn.add(wen,wport.getSubWire(wport.wen,1,iterationIdx,  portIdx, this));

        //Single addr port for the non-pseudobank interfaces
        if(!ps.hasPseudobank() && !wport.ps.hasPseudobank())
            sn.add(addr,wport.getSubWire(wport.addr,wport.ps.AW(),iterationIdx,  portIdx, this));

        // Widths come from the peer's spec, so the peer decides how many bits of din are tapped.
        sn.add(din,wport.getSubWire(wport.din,wport.ps.DW(),iterationIdx,  portIdx, this));

        //Check Pseudobank and stitch
        if(ps.hasPseudobank() && wport.ps.hasPseudobank()) {
            // Row and pseudobank addresses connect only when both sides use pseudobanks; a mixed
            // pair connects neither these nor addr.
            sn.add(row_addr, wport.getSubWire(wport.row_addr, wport.ps.RowAW(), iterationIdx, portIdx, this));
            sn.add(bank_addr, wport.getSubWire(wport.bank_addr, wport.ps.PseudoBankAW(), iterationIdx, portIdx, this));
        }

        // The clock and reset are stitched only when both ports have a separate clock.
        if(ps.hasSepClk() && wport.ps.hasSepClk())
            sn.add(wr_clk, wport.getSubWire(wport.wr_clk,1,iterationIdx,  portIdx, this));

        if(ps.hasSepClk() && wport.ps.hasSepClk())
            sn.add(wr_rst, wport.getSubWire(wport.wr_rst,1,iterationIdx,  portIdx, this));

        // When only this side is bit-writable, bw is tied high across its full length so every bit
        // stays writable; when only the peer is bit-writable, nothing is connected.
        if(ps.hasBitWritable())
            if(wport.ps.hasBitWritable())
                sn.add(bw, wport.getSubWire(wport.bw,wport.ps.DW(),iterationIdx,  portIdx, this));
            else
                sn.add(bw,new TieHigh(getTotalLen(ps.DW())));

        //Check bank and stitch
        if(ps.hasBankAddress() && wport.ps.hasBankAddress())
            sn.add(bank,wport.getSubWire(wport.bank,wport.ps.BankAW(),iterationIdx,  portIdx, this));

        //Check dwsn and stitch
        if(ps.hasDWSN() && wport.ps.hasDWSN())
            sn.add(dwsn,wport.getSubWire(wport.dwsn,wport.ps.DWSNW(),iterationIdx,  portIdx, this));

        return sn;
    }

    @Override
    public StitchNode StitchNull(StitchNode sn) {
        setStitched();
        // Tying write enable low keeps an unused port from ever writing, while addr and din are
        // added with a null wire.
        sn.add(wen,new TieLow(getTotalLen(1))).add(addr,null).add(din,null);
        if(ps.hasBitWritable())
            sn.add(bw,null);
        if(ps.hasBankAddress())
            sn.add(bank,null);
        // DWSN is tied high rather than given a null wire, using the argument's own width.
        if(ps.hasDWSN())
            sn.add(dwsn,new TieHigh(dwsn.size()));
        return sn;
    }

    @Override
    public Argument getAddrPort(){
        return addr;
    }

    public List<Argument> getControlPorts(){
        return Utils.asList(wen);
    }

    @Override
    public boolean multiControlled() {
        return false;
    }

    @Override
    public String getPortName(){
        return "Write";
    }

    public static String getPortSuffix(PortSpec ps, int index) {
        // With IP naming, write suffixes follow the read ports; otherwise they follow the
        // read-write ports. With 2 read ports under IP naming, write index 1 gets suffix number 3.
        if(ps.pd.isIpNaming())
            return ps.pd.getSuffix(ps.numReadPorts() + index);
        else
            return ps.pd.getSuffix(ps.numRWPorts() + index);
    }

    @Override
    public List<Argument> getAddrControlPorts() {
        return getControlPorts();
    }

    public Wire getWenPort(){
        return wen;
    }

    public Wire getDinPort(){
        return din;
    }

    /**
     * Unlike a TCAM port, a write port reports itself as range bound.
     */
    @Override
    public boolean isRangeBound() {
        return true;
    }
    /**
     * This returns the pseudobank address, not the bank argument, so it is null when pseudobanks
     * are off.
     */
    @Override
    public Argument getBankAddrPort() {
        return bank_addr;
    }

    @Override
    public Argument getRowAddrPort() {
        return row_addr;
    }
}
