/*
 * Models one memory counter port with three inputs: a 1-bit count enable, an address of width AW
 * and an immediate value of width DW. It also has optional 1-bit valid, single-error and
 * double-error outputs. The enum gives each wire its name, direction and type. The constructor
 * sizes and creates the wires from the PortSpec. StitchNull ties each existing wire to nothing.
 * Stitch pairs each wire with the slice of another CountPort's wire chosen by iteration and port
 * index.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;

import java.beans.ConstructorProperties;
import java.util.List;

public class CountPort extends AbstractPortBus implements Addressible {

	enum CountPortEnum implements ArgInitIfc {
		CNT(  "cnt","cnt",Argument.ArgType.input, Argument.ControlType.CountEn ),
		CT_ADR( "ct_adr", "ct_adr", Argument.ArgType.input, Argument.AddressType.Address),
		CNT_IMM( "ct_imm","ct_imm", Argument.ArgType.input, Argument.DataType.din),

		CT_VLD( "ct_vld","ct_vld", Argument.ArgType.output, Argument.DataType.rdvld),    
		CT_SERR("ct_serr","ct_serr", Argument.ArgType.output, Argument.DataType.rdserr),
		CT_DERR("ct_derr","ct_derr", Argument.ArgType.output, Argument.DataType.rdderr	) ;

		private final String name;
		private final String pkdName;
		private final Argument.ArgType direction;
		private final Argument.IWireType portType;

		/**
		 * Every constant uses the same string for both names, so packed style does not change the
		 * result.
		 */
		public String getName(PD pd) {return pd.isPkdStyle() ? pkdName : name ; }
		public Argument.IWireType getPortType() { return portType; }
		public Argument.ArgType getDefaultDirection() { return direction; }
		@ConstructorProperties({"name", "pkdName", "direction", "portType"})
		private CountPortEnum(String name, String pkdName, Argument.ArgType direction, Argument.IWireType portType) {
			this.name = name;
			this.pkdName = pkdName;
			this.direction = direction;
			this.portType = portType;
		}
	}

	public final Argument ct_adr, ct_imm, cnt, ct_serr, ct_derr, ct_vld;

	
	public CountPort(String prefix,int idx,  PortSpec ps) {
		// The spec must be non-null because it is dereferenced here. The suffix index comes from
		// getPortSuffix, and the count of count ports goes to the superclass.
		super(prefix,getPortSuffix(ps, idx), ps, ps.numCountPorts());
		cnt = NewArg( 1, CountPortEnum.CNT);
		ct_adr = NewArg( ps.AW(), CountPortEnum.CT_ADR);
		ct_imm = NewArg( ps.DW(), CountPortEnum.CNT_IMM);

		// Each optional output exists when its spec flag is set or when all ports are declared;
		// otherwise the field is null.
		ct_serr = (ps.hasSErr() || ps.hasAllPortsDeclared()) ? NewArg( 1, CountPortEnum.CT_SERR ) : null;
		ct_derr = (ps.hasDErr() || ps.hasAllPortsDeclared()) ? NewArg( 1, CountPortEnum.CT_DERR ) : null;
		ct_vld = (ps.hasReadVld() || ps.hasAllPortsDeclared()) ? NewArg( 1, CountPortEnum.CT_VLD ): null;
	}

	@Override	
	public List<Argument> getArguments() {
       return Utils.<Argument>asListNonNull(cnt, ct_adr, ct_imm, ct_serr, ct_derr, ct_vld);
	}

	@Override
	public Argument getAddrPort() { return ct_adr; }

	@Override
	public List<Argument> getControlPorts() { return Utils.<Argument>asList(cnt); }

	@Override
	public boolean multiControlled() { return false;}

	@Override
	public StitchNode StitchNull(StitchNode sn)
	{
		setStitched();

		sn.add(ct_imm, null);
		sn.add(ct_adr, null);
		sn.add(cnt,    null);
		// The optional outputs are skipped when null, whereas the three inputs always exist and
		// are always added.
		if (ct_vld!= null) 
			sn.add(ct_vld, null);
		if (ct_serr!= null) 
			sn.add(ct_serr, null);
		if (ct_derr!= null) 
			sn.add(ct_derr, null);
		return sn; 
	}

	
	@Override
	public StitchNode Stitch(StitchNode sn, AbstractPortBus port, Integer iterationIdx, Integer portIdx)
	{
		// Any other bus type makes this throw instead of stitching.
		if (( port instanceof CountPort)) {	
			CountPort cport = (CountPort) port;
			return Stitch(sn, cport, iterationIdx, portIdx);
		} else {
			throw new RuntimeException("Cannot stitch CountPort to " + port.getClass());
		}
	}

	/**
	 * CheckSanity runs on both ports before anything is marked stitched.
	 */
	public StitchNode Stitch(StitchNode sn, CountPort cport, Integer iterationIdx, Integer portIdx) {
		CheckSanity(this, cport);

		setStitched(  );

		// Widths come from the partner's spec: 1 for cnt, AW for the address and DW for the
		// immediate. They are passed to getSubWire together with the two indices.
		sn.add(cnt, cport.getSubWire(cport.cnt,1,iterationIdx,portIdx, this));
		sn.add(ct_adr, cport.getSubWire(cport.ct_adr,cport.ps.AW(),iterationIdx,portIdx, this));
		sn.add(ct_imm, cport.getSubWire(cport.ct_imm,cport.ps.DW(),iterationIdx,portIdx, this));

		// Only the spec flags are checked here, not all-ports-declared, so an output that exists
		// only because all ports are declared stays unstitched.
		if (ps.hasReadVld() && cport.ps.hasReadVld())
			sn.add(ct_vld, cport.getSubWire(cport.ct_vld,1,iterationIdx,portIdx,this));
		if (ps.hasSErr() && cport.ps.hasSErr())	
			sn.add(ct_serr, cport.getSubWire(cport.ct_serr,1,iterationIdx,portIdx,this));
		if (ps.hasDErr() && cport.ps.hasDErr())	
			sn.add(ct_derr, cport.getSubWire(cport.ct_derr,1,iterationIdx,portIdx,this));

		return sn;
	}

	// count ports are numbered after all read, rw, write, ru and malloc ports
	public static String getPortSuffix(PortSpec ps, int i) {
		// Example: with 2 read, 1 rw, 1 write, 0 ru and 0 malloc ports, count port i=0 passes 4 to
		// getSuffix and i=1 passes 5.
		return ps.pd.getSuffix(
		    ps.numReadPorts() + ps.numRWPorts() + ps.numWritePorts() 
		    + ps.numRUPorts()  + ps.numMallocPorts()+ i);
	}

	@Override
	public String getPortName() {
		return "Count";
	}

	@Override
	public List<Argument> getAddrControlPorts() {
		return getControlPorts();
	}
	
	@Override
	public boolean isRangeBound() { return true; }
	@Override
	public Argument getBankAddrPort() { throw new RuntimeException("Bank Address Not defined for this Port Type"); }
	@Override
	public Argument getRowAddrPort() { throw new RuntimeException("Row Address Not defined for this Port Type"); }
}
