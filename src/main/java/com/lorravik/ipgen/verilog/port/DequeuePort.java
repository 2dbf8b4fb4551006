/*
 * Describes a dequeue port as a one-bit enable and an address bus of width ps.AW(), each built
 * from an enum constant that gives its name, direction and role. The constructor passes
 * AbstractPortBus a suffix that numbers dequeue ports after the other port kinds, together with
 * the number of dequeue ports. Stitch rejects any other port kind, then connects each argument to
 * a slice of the other port chosen by getSubWire from the iteration and port indices. StitchNull
 * ties the enable low and leaves the address unconnected.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;

import java.beans.ConstructorProperties;
import java.util.List;

public class DequeuePort extends AbstractPortBus implements Addressible {

    public final Argument dqen;
    public final Argument dqaddr;

    /**
     * Each constant gives a plain name and a packed-style name, chosen by pd.isPkdStyle(), plus a
     * default direction and a wire type. In both constants the two names are equal, so the naming
     * style does not change them.
     */
    enum DequeuePortEnum implements ArgInitIfc {
        DEQUEUE("dq_vld", "dq_vld", Argument.ArgType.input, Argument.ControlType.DqEn),
        ADDR   ("dq_adr", "dq_adr", Argument.ArgType.input, Argument.AddressType.Address);

        private final String name;
        private final String pkdName;
        private final Argument.ArgType direction;
        private final Argument.IWireType portType;

        @Override
        public String getName(PD pd) {return pd.isPkdStyle() ? pkdName : name;}
        @Override
        public Argument.IWireType getPortType() {return portType;}
        @Override
        public Argument.ArgType getDefaultDirection() {return direction;}

        @ConstructorProperties({"name", "pkdName", "direction", "portType"})
        DequeuePortEnum(String name, String pkdName, Argument.ArgType direction, Argument.IWireType portType) {
            this.name = name;
            this.pkdName = pkdName;
            this.direction = direction;
            this.portType = portType;
        }
    }


    public DequeuePort(String prefix, int index, PortSpec ps) {

        super(prefix, getPortSuffix(ps,index), ps, ps.numDequeuePorts());

        dqen = NewArg(1, DequeuePortEnum.DEQUEUE);
        dqaddr = NewArg(ps.AW(), DequeuePortEnum.ADDR);
    }

    @Override
    public List<Argument> getArguments() {
        return Utils.asListNonNull(dqen, dqaddr);
    }

    @Override
    public StitchNode Stitch(StitchNode sn, AbstractPortBus port, Integer iterationIdx, Integer portIdx)
    {
        // Another port kind is rejected with an exception naming its class rather than being cast.
        if (!(port instanceof DequeuePort)){
            throw new RuntimeException("Cannot stitch DequeuePort to "+port.getClass());
        }

        return Stitch(sn, (DequeuePort) port, iterationIdx, portIdx);
    }

    public StitchNode Stitch(StitchNode sn, DequeuePort port, Integer iterationIdx, Integer portIdx)
    {
        CheckSanity(this, port);
        setStitched();

        // The widths passed to getSubWire are 1 for the enable and ps.AW() for the address,
        // matching the widths set in the constructor.
        sn.add(dqen,  port.getSubWire(port.dqen,  1,            iterationIdx, portIdx, this))
          .add(dqaddr,port.getSubWire(port.dqaddr,port.ps.AW(), iterationIdx, portIdx, this));

        return sn;
    }

    @Override
    public StitchNode StitchNull(StitchNode sn)
    {
        setStitched();
        // The tie-low width comes from getTotalLen(1) rather than a literal 1, so the tie-off is
        // sized through the bus as a whole.
        sn.add(dqen, new Wire.TieLow(getTotalLen(1))).add(dqaddr,null);
        return sn;
    }

    @Override
    public Argument getAddrPort() { return dqaddr; }

    @Override
    public List<Argument> getControlPorts() {
        // The plain list is used because dqen is always built by the constructor and is never
        // null.
        return Utils.asList(dqen);
    }

    @Override
    public boolean multiControlled()
    {
        return false;
    }

    // Dequeue ports are numbered after all read, write, RW, RU and malloc ports
    public static String getPortSuffix(PortSpec ps, int i) {
        // Example: with 2 read, 1 write, 0 RW, 0 RU and 1 malloc port, dequeue port 0 gets suffix
        // index 4 and dequeue port 1 gets 5.
        return ps.pd.getSuffix(ps.numReadPorts()
                             + ps.numWritePorts()
                             + ps.numRWPorts()
                             + ps.numRUPorts()
                             + ps.numMallocPorts()
                             + i);
    }

    @Override
    public String getPortName() {
        return "Dequeue";
    }

    @Override
    public List<Argument> getAddrControlPorts() {
        // The enable acts both as the control and as the strobe that qualifies the address.
        return getControlPorts();
    }

    @Override
    public boolean isRangeBound() {
        return true;
    }

    @Override
    public Argument getBankAddrPort() {
        throw new RuntimeException("Bank Address Not defined for this Port Type");
    }

    @Override
    public Argument getRowAddrPort() {
        throw new RuntimeException("Row Address Not defined for this Port Type");
    }

}
