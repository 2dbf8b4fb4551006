/*
 * Models the pop (read-like) side of a push/pop memory interface as a bus of Verilog arguments.
 * The constructor creates each argument from a row of PopPortEnum, sized by the PortSpec's AW, DW
 * or PADRW. The valid, single-error, double-error and error-address signals are created only when
 * the spec enables them or declares all ports; otherwise the field stays null. Stitch pairs every
 * argument with the matching sub-wire of another PopPort for one iteration and port index, and
 * StitchNull ties the pop enable low and leaves the rest unconnected. The remaining methods expose
 * these arguments through the Addressible and ReadLikePort interfaces.
 */
package com.lorravik.ipgen.verilog.port;

import static com.lorravik.ipgen.verilog.base.Argument.ArgType.input;
import static com.lorravik.ipgen.verilog.base.Argument.ArgType.output;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Argument.AddressType;
import com.lorravik.ipgen.verilog.base.Argument.ArgType;
import com.lorravik.ipgen.verilog.base.Argument.ControlType;
import com.lorravik.ipgen.verilog.base.Argument.DataType;
import com.lorravik.ipgen.verilog.base.Argument.IWireType;
import com.lorravik.ipgen.verilog.base.Argument.PushPopType;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;

import java.beans.ConstructorProperties;
import java.util.List;

/**
 * Address, bank and row queries come through Addressible, and read enable, data, error and valid
 * queries come through ReadLikePort, so callers can treat a pop port like a read port.
 */
public class PopPort extends AbstractPortBus implements Addressible, ReadLikePort {
	
	/**
	 PORT DEFINITION:
	 */
	enum PopPortEnum implements ArgInitIfc {
		/**
		 * PopPort Signals 
		 **/
		 POP     ("pop"    , "pop"    , input , ControlType.WriteEn ), // control is called write enable, pop is read
		 PO_ADDR ("po_adr" , "po_adr" , input , AddressType.Address ),
		 PO_DOUT ("po_dout", "po_dout", output, DataType.dout     ),
		 PO_VLD  ("po_vld" , "po_vld" , output, DataType.rdvld    ),
		 PO_SERR ("po_serr", "po_serr", output, DataType.rdserr   ),
		 PO_DERR ("po_derr", "po_derr", output, DataType.rdderr   ),
		 PO_PADDR("po_padr", "po_padr", output, DataType.rdpadr   ),
		 PO_PTR  ("po_ptr" , "po_ptr" , output, PushPopType.po_ptr),
		 PO_NXT  ("po_nxt" , "po_nxt" , output, PushPopType.po_nxt),
		 PO_CNT  ("po_cnt" , "po_cnt" , output, PushPopType.po_cnt),
		 PO_SNXT ("po_snxt", "po_snxt", output, PushPopType.po_snxt),
		 PO_SDOUT("po_sdout", "po_sdout", output, PushPopType.po_sdout);
				
		/**
		 * getName returns pkdName when pd.isPkdStyle() is true and name otherwise; every constant
		 * here passes the same string for both, so the style does not change the resulting name.
		 */
		private final String name, pkdName;
		private final Argument.ArgType direction;
		private final Argument.IWireType portType;
		
		@Override
		public String getName(PD pd) {
			return (pd.isPkdStyle()) ? pkdName : name;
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
		private PopPortEnum(final String name, final String pkdName, final Argument.ArgType direction, final IWireType portType) {
			this.name = name;
			this.pkdName = pkdName;
			this.direction = direction;
			this.portType  = portType;
		}
		
	}
	
	/*
	 * Pop Port 
	 */
	public final Argument po_en   = this.NewArg(1, PopPortEnum.POP);
	public final Argument po_addr;
	/**
	 * This field is not final because setDoutPort may replace it after construction, and Stitch,
	 * StitchNull and getArguments read whatever it holds at the time of the call.
	 */
	public       Argument po_dout;
	/**
	 * The four optional signals below are null when their feature is off, so callers of
	 * getValidPort, getSerrPort, getDerrPort and getPaddrPort must handle null.
	 */
	public final Argument po_vld;
	public final Argument po_serr;
	public final Argument po_derr;
	public final Argument po_paddr;
	public final Argument po_ptr, po_nxt, po_cnt, po_snxt, po_sdout;
	
	/**
	 * The po_en field initializer runs after super() returns and before this body, so po_en is
	 * created first and the remaining arguments are created in the order listed here.
	 */
	public PopPort(final String prefix, final int index, final PortSpec ps) {
		super(prefix, getPortSuffix(ps, index), ps, ps.numPopPorts());
		po_addr  = this.NewArg(ps.AW(),   PopPortEnum.PO_ADDR);
		po_dout  = this.NewArg(ps.DW(),   PopPortEnum.PO_DOUT);
		// An optional signal is created when either its own flag or hasAllPortsDeclared() is true;
		// for example, hasReadVld false and hasAllPortsDeclared true still yields a 1-bit po_vld.
		po_vld   = (!ps.hasReadVld() && !ps.hasAllPortsDeclared()) ? null
					:this.NewArg( 1,      PopPortEnum.PO_VLD);
		po_serr  = (!ps.hasSErr()  && !ps.hasAllPortsDeclared()) ? null
					:this.NewArg( 1,      PopPortEnum.PO_SERR);
		po_derr  = (!ps.hasDErr()  && !ps.hasAllPortsDeclared()) ? null
				    :this.NewArg( 1,      PopPortEnum.PO_DERR);
		// The error-address output takes its width from ps.PADRW(), not from the address width AW.
		po_paddr = (!ps.hasErrAddr() && !ps.hasAllPortsDeclared()) ? null 
					:this.NewArg( ps.PADRW(), PopPortEnum.PO_PADDR);
		// The pointer, next, count and snext outputs are always created at AW bits, and po_sdout
		// at DW bits, whatever the spec's feature flags.
		po_ptr   = this.NewArg(ps.AW(),   PopPortEnum.PO_PTR );	
		po_nxt   = this.NewArg(ps.AW(),   PopPortEnum.PO_NXT );
		po_cnt   = this.NewArg(ps.AW(),   PopPortEnum.PO_CNT );
		po_snxt  = this.NewArg(ps.AW(),   PopPortEnum.PO_SNXT );
		po_sdout = this.NewArg(ps.DW(),   PopPortEnum.PO_SDOUT );
	}
	
	/**
	 * This generic entry point rejects any port that is not a PopPort with a RuntimeException that
	 * names its class, then dispatches to the typed overload below.
	 */
	@Override
	public StitchNode Stitch(StitchNode               sn,
							 AbstractPortBus          port,
							 Integer                  iterationIdx,
							 Integer                  portIdx    ) {
		if(!(port instanceof PopPort)) throw new RuntimeException("Cannot stitch Pop to " + port.getClass());
		return Stitch(sn, (PopPort)port, iterationIdx, portIdx);
	}
	
	public StitchNode Stitch(StitchNode   		   sn,
							 PopPort               poPort,
							 Integer               iterationIdx,
							 Integer               portIdx      ) {
		
		// If CheckSanity throws, setStitched is never reached, so a mismatched pair leaves this
		// port unmarked.
		CheckSanity(this, poPort);
		
		setStitched();
		
		// Each argument of this port is paired with the slice of poPort's matching argument for
		// iterationIdx and portIdx, with the width taken from poPort's spec.
		sn
		.add(po_en, poPort.getSubWire(poPort.po_en, 1, iterationIdx, portIdx, this))
		.add(po_addr, poPort.getSubWire(poPort.po_addr, poPort.ps.AW(), iterationIdx, portIdx, this))
		.add(po_dout, poPort.getSubWire(poPort.po_dout, poPort.ps.DW(), iterationIdx, portIdx, this));
		// An optional signal is stitched only when both specs enable it, which also guarantees
		// poPort's argument is non-null. hasAllPortsDeclared is not consulted, so an argument that
		// exists only because all ports were declared gets no entry here.
		if(this.ps.hasReadVld() && poPort.ps.hasReadVld()) sn.add(po_vld , poPort.getSubWire(poPort.po_vld  , 1, iterationIdx, portIdx, this));
		if(this.ps.hasSErr()   && poPort.ps.hasSErr()  ) sn.add(po_serr, poPort.getSubWire(poPort.po_serr , 1, iterationIdx, portIdx, this));
		if(this.ps.hasDErr()   && poPort.ps.hasDErr()  ) sn.add(po_derr, poPort.getSubWire(poPort.po_derr , 1, iterationIdx, portIdx, this));
		if(this.ps.hasErrAddr()&& poPort.ps.hasErrAddr()) sn.add(po_paddr, poPort.getSubWire(poPort.po_paddr , poPort.ps.PADRW(), iterationIdx, portIdx, this));
		 
		// The five pointer, count and shadow signals are stitched unconditionally, matching their
		// unconditional creation in the constructor.
		sn.add(po_ptr, poPort.getSubWire(poPort.po_ptr, poPort.ps.AW(),iterationIdx, portIdx, this));
		sn.add(po_nxt, poPort.getSubWire(poPort.po_nxt, poPort.ps.AW(),iterationIdx, portIdx, this));
		sn.add(po_cnt, poPort.getSubWire(poPort.po_cnt, poPort.ps.AW(),iterationIdx, portIdx, this));
		sn.add(po_snxt, poPort.getSubWire(poPort.po_snxt, poPort.ps.AW(),iterationIdx, portIdx, this));
		sn.add(po_sdout, poPort.getSubWire(poPort.po_sdout, poPort.ps.DW(),iterationIdx, portIdx, this));
        return sn;
	}
	
	/**
	 * po_en is driven by a TieLow wire of getTotalLen(1) bits so the pop never fires. Every other
	 * argument is added with a null wire, and the optional ones only when they exist, so no null
	 * argument is passed to add.
	 */
	@Override
	public StitchNode StitchNull(StitchNode   		   sn) {
		
		setStitched();
		
		sn
		.add(po_en, new Wire.TieLow(this.getTotalLen(1)))
		.add(po_addr, null)
		.add(po_dout, null);
		if(po_vld   != null) sn.add(po_vld , null);
		if(po_serr  != null) sn.add(po_serr, null);
		if(po_derr  != null) sn.add(po_derr, null);
		if(po_paddr != null) sn.add(po_paddr, null);
		
		sn.add(po_ptr, null);
		sn.add(po_nxt, null);
		sn.add(po_cnt, null);
		sn.add(po_snxt, null);
		sn.add(po_sdout, null);
        return sn;
	}
	/**
	 * Arguments are listed in declaration order; the optional ones may be null here and are passed
	 * to asListNonNull.
	 */
	@Override
	public List<Argument> getArguments() {
		return Utils.asListNonNull(po_en   ,
							 	po_addr ,
							 	po_dout ,
							 	po_vld  ,
							 	po_serr ,
							 	po_derr ,
							 	po_paddr,
							 	po_ptr, po_nxt, po_cnt, po_snxt, po_sdout);
	}
	
	/**
	 * Pop ports take suffix indices 0 to numPopPorts-1 directly. PushPort offsets its indices past
	 * these, so a pop port and a push port never share a suffix.
	 */
	public static String getPortSuffix(PortSpec ps, int i) {
		return ps.pd.getSuffix(i);
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.Addressible#getAddrPort()
	 */
	@Override
	public Argument getAddrPort() {
		return po_addr;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.AbstractPortBus#getControlPorts()
	 */
	@Override
	public List<Argument> getControlPorts() {
		// The pop signal is the only control argument, and it also serves as the address control,
		// which is why multiControlled returns false.
		return Utils.asList(po_en);
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.AbstractPortBus#getAddrControlPorts()
	 */
	@Override
	public List<Argument> getAddrControlPorts() {
		return getControlPorts();
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.AbstractPortBus#multiControlled()
	 */
	@Override
	public boolean multiControlled() {
		return false;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.AbstractPortBus#getPortName()
	 */
	@Override
	public String getPortName() {
		return "Pop";
	}

	/** 
	 * @see com.lorravik.ipgen.verilog.port.ReadLikePort#getRenPort()
	 */
	@Override
	public Argument getRenPort() {
		// The pop enable doubles as the read enable for ReadLikePort users.
		return po_en;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.ReadLikePort#getDoutPort()
	 */
	@Override
	public Argument getDoutPort() {
		return po_dout;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.ReadLikePort#getSerrPort()
	 */
	@Override
	public Argument getSerrPort() {
		return po_serr;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.ReadLikePort#getDerrPort()
	 */
	@Override
	public Argument getDerrPort() {
		return po_derr;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.ReadLikePort#getValidPort()
	 */
	@Override
	public Argument getValidPort() {
		return po_vld;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.ReadLikePort#getPaddrPort()
	 */
	@Override
	public Argument getPaddrPort() {
		return po_paddr;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.ReadLikePort#setDoutPort(com.lorravik.ipgen.verilog.base.Argument)
	 */
	@Override
	public void setDoutPort(Argument dout) {
		// The replacement affects only this field; any argument already added to a StitchNode
		// keeps the old reference.
		po_dout = dout;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.Addressible#isRangeBound()
	 */
	@Override
	public boolean isRangeBound() {
		return false;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.Addressible#getBankAddrPort()
	 */
	@Override
	public Argument getBankAddrPort() {
		// Pop ports have a single flat address, so bank and row queries always throw instead of
		// returning null.
		throw new RuntimeException("Bank Address Not defined for this Port Type");
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.Addressible#getRowAddrPort()
	 */
	@Override
	public Argument getRowAddrPort() {
		throw new RuntimeException("Row Address Not defined for this Port Type");
	}
}
