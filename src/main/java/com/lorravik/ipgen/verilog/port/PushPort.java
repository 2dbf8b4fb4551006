/*
 * Models the push (write-like) side of a push/pop memory interface as six Verilog arguments, each
 * created unconditionally from a row of PushPortEnum. Stitch pairs each argument with the matching
 * sub-wire of another PushPort for one iteration and port index, and StitchNull ties the push
 * enable low and leaves the others unconnected. Suffix numbering continues after the pop ports, so
 * push ports and pop ports with the same index get different names.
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
 * Unlike PopPort, this class does not implement ReadLikePort, so it exposes an address but no read
 * data or error accessors.
 */
public class PushPort extends AbstractPortBus implements Addressible {
	
	/**
	 PORT DEFINITION:
	 */
	enum PushPortEnum implements ArgInitIfc {
		/**
		 * PushPort Signals 
		 **/
		 PUSH    ("push"   , "push"   , input , ControlType.WriteEn       ), 
		 PU_ADDR ("pu_adr" , "pu_adr" , input , AddressType.Address       ),
		 PU_PTR  ("pu_ptr" , "pu_ptr" , input , PushPopType.pu_ptr        ),
		 PU_DIN  ("pu_din" , "pu_din" , input , DataType.din              ),
		 /**
		  * pu_vld and pu_cnt are outputs even though the other push signals are inputs; pu_cnt is
		  * AW bits wide in the constructor.
		  */
		 PU_VLD  ("pu_vld" , "pu_vld" , output, DataType.rdvld            ),
		 PU_CNT  ("pu_cnt" , "pu_cnt" , output, DataType.count            );		
				
		/**
		 * Every constant passes the same string for name and pkdName, so getName returns the same
		 * value in either style.
		 */
		private final String name, pkdName;
		private final ArgType direction;
		private final IWireType portType;
		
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
		private PushPortEnum(final String name, final String pkdName, final ArgType direction, final IWireType portType) {
			this.name = name;
			this.pkdName = pkdName;
			this.direction = direction;
			this.portType  = portType;
		}
		
	}

	/*
	 * Push ports 
	 */
	public final Argument pu_en   = this.NewArg(1, PushPortEnum.PUSH);
	/**
	 * None of these fields is ever null, because the constructor creates all of them without
	 * checking spec flags.
	 */
	public final Argument pu_addr, pu_ptr, pu_din, pu_vld, pu_cnt;
	
	/**
	 * The pu_en field initializer runs after super() and before this body, so pu_en is created
	 * before the remaining five arguments.
	 */
	public PushPort(final String prefix, final int index, final PortSpec ps) {
		super(prefix, getPortSuffix(ps, index), ps, ps.numPushPorts());
		pu_addr  = this.NewArg(ps.AW(),   PushPortEnum.PU_ADDR);
		pu_ptr   = this.NewArg(ps.AW(),   PushPortEnum.PU_PTR );
		pu_din   = this.NewArg(ps.DW(),   PushPortEnum.PU_DIN );
		pu_vld   = this.NewArg(1      ,   PushPortEnum.PU_VLD );
		pu_cnt   = this.NewArg(ps.AW(),   PushPortEnum.PU_CNT );
	}
	
	/**
	 * This generic entry point rejects any port that is not a PushPort with a RuntimeException
	 * that names its class, then calls the typed overload.
	 */
	@Override
	public StitchNode Stitch(StitchNode               sn,
							 AbstractPortBus          port,
							 Integer                  iterationIdx,
							 Integer                  portIdx     ) {
		if(!(port instanceof PushPort)) throw new RuntimeException("Cannot stitch Push to " + port.getClass());
		return Stitch(sn, (PushPort)port, iterationIdx, portIdx);
	}
	
	public StitchNode Stitch(StitchNode   		   sn,
							 PushPort              puPort,
							 Integer               iterationIdx,
							 Integer               portIdx      ) {
		
		// If CheckSanity throws, this port is not marked stitched.
		CheckSanity(this, puPort);
		
		setStitched();
		
		// All six arguments are stitched with no feature checks. Widths come from puPort's spec: 1
		// bit for the enable and valid, AW for address, pointer and count, and DW for data.
		sn
		.add(pu_en  , puPort.getSubWire(puPort.pu_en,   1            , iterationIdx, portIdx, this))
		.add(pu_addr, puPort.getSubWire(puPort.pu_addr, puPort.ps.AW(), iterationIdx, portIdx, this))
		.add(pu_ptr , puPort.getSubWire(puPort.pu_ptr , puPort.ps.AW(), iterationIdx, portIdx, this))
		.add(pu_din , puPort.getSubWire(puPort.pu_din , puPort.ps.DW(), iterationIdx, portIdx, this))
		.add(pu_vld , puPort.getSubWire(puPort.pu_vld , 1            , iterationIdx, portIdx, this))
		.add(pu_cnt , puPort.getSubWire(puPort.pu_cnt , puPort.ps.AW(), iterationIdx, portIdx, this));	
		
        return sn;
	}
	
	@Override
	public StitchNode StitchNull(StitchNode   		   sn) {
		
		setStitched();
		
		// Tying pu_en low with getTotalLen(1) bits keeps the push inactive, and every other
		// argument is added with a null wire.
		sn
		.add(pu_en  , new Wire.TieLow(this.getTotalLen(1)))
		.add(pu_addr, null)
		.add(pu_ptr, null)
		.add(pu_din, null)
		.add(pu_vld, null)
		.add(pu_cnt, null);
        
        return sn;
	}
	@Override
	public List<Argument> getArguments() {
		// asListNonNull receives only non-null arguments here, since every field is always
		// created.
		return Utils.asListNonNull(pu_en   ,
							 	pu_addr ,
				                pu_ptr  ,
				                pu_din  ,
				                pu_vld  ,
							 	pu_cnt);
	}
	
	/**
	 * The pop count is added to the index, so with two pop ports, push index 0 maps to suffix
	 * index 2.
	 */
	public static String getPortSuffix(PortSpec ps, int i) {
		return ps.pd.getSuffix(ps.numPopPorts() + i);
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.Addressible#getAddrPort()
	 */
	@Override
	public Argument getAddrPort() {
		return pu_addr;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.AbstractPortBus#getControlPorts()
	 */
	@Override
	public List<Argument> getControlPorts() {
		// The push signal is the only control and address-control argument.
		return Utils.asList(pu_en);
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
		return "Push";
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.Addressible#isRangeBound()
	 */
	@Override
	public boolean isRangeBound() {
		// Bank and row addressing are not supported: this returns false, and the two getters below
		// always throw.
		return false;
	}
	/** 
	 * @see com.lorravik.ipgen.verilog.port.Addressible#getBankAddrPort()
	 */
	@Override
	public Argument getBankAddrPort() {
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
