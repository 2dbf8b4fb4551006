/*
 * Defines a refresh port with a 1-bit enable and a bank argument of width ps.BRW(), and stitches
 * it either to another refresh port or to nothing. Its suffix is numbered after every read/write,
 * write, read, RU and malloc port. The typed Stitch checks the pair with CheckSanity and marks
 * this port stitched before driving both arguments from the peer's sub-wires.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Argument.ArgType;
import com.lorravik.ipgen.verilog.base.Argument.IWireType;
import com.lorravik.ipgen.verilog.base.Argument.RefreshType;
import com.lorravik.ipgen.verilog.base.StitchNode;

import java.beans.ConstructorProperties;
import java.util.List;

public class RefreshPort extends AbstractPortBus implements IControlledPort {

    /**
     * Each constant pairs a plain and a packed-style name, selected by getName, with a direction
     * and a refresh wire type.
     */
    enum RefreshPortEnum implements ArgInitIfc {

	REFRESH("refr", "refr", ArgType.input, RefreshType.RefreshEn), BANK(
		"bank", "bank", ArgType.input, RefreshType.RefreshBank);

	private final String name;
	private final String pkdName;
	private final ArgType direction;
	private final IWireType portType;

	@Override
	public String getName(PD pd) {
	    return pd.isPkdStyle() ? pkdName : name;
	}

	@Override
	public IWireType getPortType() {
	    return portType;
	}

	@Override
	public ArgType getDefaultDirection() {
	    return direction;
	}

	@ConstructorProperties({ "name", "pkdName", "direction", "portType" })
	private RefreshPortEnum(String name, String pkdName, ArgType direction,
		IWireType portType) {
	    this.name = name;
	    this.pkdName = pkdName;
	    this.direction = direction;
	    this.portType = portType;
	}
    }

    public final Argument refresh;
    public final Argument bank;

    public RefreshPort(String prefix, int index, PortSpec ps) {
	// bank is created whether or not hasBankRefresh is set. Only the last constructor argument
	// depends on that flag.
	super(prefix, getPortSuffix(ps, index), ps, ps.hasBankRefresh() ? 1 : 0);
	refresh = NewArg(1, RefreshPortEnum.REFRESH);
	bank = NewArg(ps.BRW(), RefreshPortEnum.BANK);
    }

    @Override
    public List<Argument> getArguments() {
	return Utils.asListNonNull(refresh, bank);
    }

    @Override
    public StitchNode StitchNull(StitchNode stitchNode) {
	setStitched();
	// With no peer, both refresh and bank are added with null.
	return stitchNode.add(refresh, null).add(bank, null);
    }

    /**
     * For example, with 1 read/write, 2 write and 2 read ports, no RU or malloc ports, and index
     * 0, the suffix is getSuffix(5).
     */
    public static String getPortSuffix(PortSpec ps, int index) {
	int i = 0;
	i += ps.numRWPorts();
	i += ps.numWritePorts();
	i += ps.numReadPorts();
	i += ps.numRUPorts();
	i += ps.numMallocPorts();
	return ps.pd.getSuffix(i + index);
    }

    @Override
    public StitchNode Stitch(StitchNode sn, AbstractPortBus port,
	    Integer iterationIdx, Integer portIdx) {
	if (!(port instanceof RefreshPort))
	    throw new RuntimeException("Cannot stitch RefreshPort to "
		    + port.getClass());
	return Stitch(sn, (RefreshPort) port, iterationIdx, portIdx);
    }

    public StitchNode Stitch(StitchNode stitchNode, RefreshPort refrport,
	    Integer iterationIdx, Integer portIdx) {
	setStitched();
	CheckSanity(this, refrport);
	// refresh takes a 1-bit sub-wire and bank a BRW-wide sub-wire of refrport, both selected by
	// iterationIdx and portIdx.
	return stitchNode
		.add(refresh,
			refrport.getSubWire(refrport.refresh, 1, iterationIdx,
				portIdx, this))
		.add(bank,
			refrport.getSubWire(refrport.bank, refrport.ps.BRW(),
				iterationIdx, portIdx, this));
    }

    @Override
    public List<Argument> getControlPorts() {
	return Utils.asList(refresh);
    }

    @Override
    public boolean multiControlled() {
	return false;
    }

    @Override
    public String getPortName() {
	return "Refresh";
    }
}
