/*
 * Models the signals of one TCAM search port in generated Verilog and connects them to the
 * matching port of another block. The constructor takes the key and result data widths from the
 * hash widths in the port specification. It creates the optional error signals only when the spec
 * enables them or declares every port. getArguments fixes the argument order, and Stitch walks
 * that list, pairing each argument with the peer's wire of the same port type. The accessors map
 * read-port roles onto TCAM signals: the search strobe acts as the read enable and the key as the
 * address.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Argument.ArgType;
import com.lorravik.ipgen.verilog.base.Argument.BitControlType;
import com.lorravik.ipgen.verilog.base.Argument.ControlType;
import com.lorravik.ipgen.verilog.base.Argument.DataType;
import com.lorravik.ipgen.verilog.base.Argument.HashType;
import com.lorravik.ipgen.verilog.base.Argument.IWireType;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.List;

import static com.lorravik.ipgen.verilog.port.TCamPort.TCamPortEnum.*;
import static java.lang.Math.min;

public class TCamPort extends AbstractPortBus implements ReadLikePort {

    //DEFINE PORTS
    public final Argument search, sr_key, sr_dout, sr_vld, sr_match, sr_mhe, sr_mask, wen, cmp, bw, sr_serr, sr_derr, sr_padr;

    /**
     * Each constant carries a plain name, a packed-style name, a default direction and the port
     * type that Stitch uses to find the peer wire. Here both names are identical for every
     * constant, so the naming style never changes a TCAM port name, and the key is named din.
     */
    @RequiredArgsConstructor
    enum TCamPortEnum implements ArgInitIfc {
        KEY("din", "din", ArgType.input, DataType.din),
        DOUT("sr_dout", "sr_dout", ArgType.output, DataType.dout),
        VLD("sr_vld", "sr_vld", ArgType.output, DataType.rdvld),
        MHE("sr_mhe", "sr_mhe", ArgType.output, HashType.multiHitError),
        SERR("sr_serr", "sr_serr", ArgType.output, DataType.rdserr),
        DERR("sr_derr", "sr_derr", ArgType.output, DataType.rdderr),
        PADR("sr_padr", "sr_padr", ArgType.output, DataType.rdpadr),
        BW("bw", "bw", ArgType.input, BitControlType.BWriteEn),
        Search("search", "search", ArgType.input, ControlType.SearchEn),
        WRITE("write", "write", ArgType.input, ControlType.WriteEn),
        MATCH("match", "match", ArgType.output, DataType.cmpmatch),
        MASK("mask", "mask", ArgType.input, BitControlType.BMaskEn),
        CMP("cmp", "cmp", ArgType.input, ControlType.CompareEn);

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
     * Constructor for TCAM Port
     *
     * @param prefix - IP prefix
     * @param index  - Port index
     * @param ps     - Port specification
     */
    public TCamPort(String prefix, int index, PortSpec ps) {
        super(prefix, getPortSuffix(ps, index), ps, ps.numWritePorts());

        //These MUST be set by the IP to determine the width
        int keywidth=ps.aps.getHashKeyWidth();
        int datawidth=ps.aps.getHashDataWidth();

        // Every control, status and mask signal is a single bit, including mask and bw; only the
        // key, data and error-address ports take widths from the spec.
        wen = NewArg(1,WRITE);
        cmp = NewArg(1,CMP);
        search = NewArg(1,Search);
        sr_key = NewArg(keywidth,KEY);
        sr_dout = NewArg(datawidth,DOUT);
        sr_vld = NewArg(1,VLD);
        sr_match = NewArg(1,MATCH);
        sr_mhe = NewArg(1,MHE);
        sr_mask = NewArg(1,MASK);
        bw = NewArg(1,BW);

        // Each error port is built when its feature is on or when the spec declares all ports, and
        // is otherwise null; a spec without serr but with all ports declared still gets a one-bit
        // sr_serr.
        sr_serr=!ps.hasSErr() && !ps.hasAllPortsDeclared() ? null : NewArg(1,SERR);
        sr_derr=!ps.hasDErr() && !ps.hasAllPortsDeclared() ? null : NewArg(1,DERR);
        sr_padr=!ps.hasErrAddr() && !ps.hasAllPortsDeclared() ? null : NewArg(ps.PADRW(),PADR);

    }

    @Override
    public List<Argument> getArguments() {
        // This order is the order in which Stitch connects the arguments, and the error ports may
        // be null here when their features are off.
        return Utils.asListNonNull(
                wen,sr_mask,cmp,search,bw,sr_key,sr_dout,sr_vld,sr_match,sr_mhe,sr_serr,sr_derr,sr_padr
        );
    }

    @Override
    public StitchNode Stitch(StitchNode sn, AbstractPortBus port, Integer iterationIdx, Integer portIdx) {
        // Only another TCAM port can be stitched; any other bus type fails at once with a runtime
        // exception.
        if(!(port instanceof TCamPort))
            throw new RuntimeException("Cannot stitch HashUpdatePort to " + port.getClass());
        return Stitch(sn, (TCamPort) port, iterationIdx, portIdx);
    }

    /**
     * Stitches every argument of this TCAM port to the matching wire of another TCAM port
     * @param sn stitch node the connections are added to
     * @param port TCAM port to stitch the current one to
     */
    public StitchNode Stitch(StitchNode sn, TCamPort port, Integer iterationIdx, Integer portIdx) {
        CheckSanity(this, port);
        setStitched();

        for(Argument arg : getArguments()) {
            // Peer wires are matched by port type, not by name.
            Wire w = port.getUniquePort(arg.getPortType());
            // The connection uses the narrower width of the two, so a 40-bit key stitched to a
            // 32-bit peer key takes only 32 bits.
            sn.add(arg, port.getSubWire(w, min(w.size(), arg.size()), iterationIdx, portIdx, this));
        }
        return sn;
    }

    @Override
    public StitchNode StitchNull(StitchNode sn) {
        // An unused TCAM port adds no connections at all; it is only marked as stitched.
        setStitched();
        return sn;
    }

    /**
     * The search key stands in for the address of a read-like port.
     */
    public Argument getAddrPort(){
        return sr_key;
    }

    public List<Argument> getControlPorts(){
        return Utils.asList(search);
    }

    @Override
    public boolean multiControlled() {
        return false;
    }

    @Override
    public String getPortName(){
        return "Search";
    }

    /**
     * TCAM suffixes come after all read, write and read-write ports; with 2 read, 1 write and 0
     * read-write ports, index 0 gets suffix number 3.
     */
    public static String getPortSuffix(PortSpec ps, int index) {
        return ps.pd.getSuffix(ps.numReadPorts() + ps.numWritePorts() + ps.numRWPorts() + index);
    }

    @Override
    public List<Argument> getAddrControlPorts() {
        return getControlPorts();
    }

    /**
     * The search strobe plays the role of a read enable.
     */
    public Argument getRenPort(){
        return search;
    }
    @Override
    public Argument getDoutPort() {
        return sr_dout;
    }
    @Override
    public Argument getSerrPort() {
        return sr_serr;
    }
    @Override
    public Argument getDerrPort() {
        return sr_derr;
    }
    @Override
    public Argument getValidPort() {
        return sr_vld;
    }
    @Override
    public Argument getPaddrPort() {
        return sr_padr;
    }
    /**
     * The data output is fixed at construction and cannot be replaced.
     */
    @Override
    public void setDoutPort(Argument dout) {
        throw new RuntimeException("Not supported.");
    }
    public Argument getMatchPort(){
        return sr_match;
    }
    public Argument getWritePort(){
        return wen;
    }

    @Override
    public boolean isRangeBound() {
        return false;
    }
    /**
     * A TCAM has no bank or row address, so asking for either fails at run time.
     */
    @Override
    public Argument getBankAddrPort() {
        throw new RuntimeException("Bank Address Not defined for this Port Type");
    }

    @Override
    public Argument getRowAddrPort() {
        throw new RuntimeException("Row Address Not defined for this Port Type");
    }
}
