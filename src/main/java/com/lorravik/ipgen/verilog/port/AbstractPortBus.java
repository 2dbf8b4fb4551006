package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.MiscUtils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Argument.ArgType;
import com.lorravik.ipgen.verilog.base.Argument.IWireType;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;

import java.beans.ConstructorProperties;

/*
 * Base for ports laid out as a number of instances, each holding a number of ports,
 * with widths taken from a PortSpec. Argument widths are scaled by the instance
 * count and, in packed style, by the number of ports.
 */
public abstract class 
AbstractPortBus extends AbstractPort
{
	/**
	 * Naming and direction style of the generated ports:<br>
	 * <ol>
	 * <li> isInverted - argument directions are swapped
	 * <li> isPkdStyle - all ports packed into one, no suffix
	 * <li> isIpNaming - numeric suffix instead of a character suffix
	 * </ol>
	 *
	 */
	public static enum  PD {
		Mem(false/*isInverted*/, false/*isPkdStyle*/, false/*isIpNaming*/), 
		PkdMem(false, true, false),
		Invert(true, false, false),
		PkdInvert(true, true, false),
		IpLike(false, false, true), 
		IpInvert(true, false, true);

		private final boolean isInverted;
		public boolean isPkdStyle() {return isPkdStyle;}
		/**
		 * Packed style wins over IP naming; e.g. index 2 gives "" when packed, "2" for IpLike,
		 * otherwise the MiscUtils character for 2.
		 */
		public String getSuffix(Integer i) { return isPkdStyle? "" : isIpNaming ? i.toString(): MiscUtils.getCharFor(i);}
		private final boolean isPkdStyle;
		private final boolean isIpNaming;
		public boolean isIpNaming() {return isIpNaming;}
		public boolean isInverted() {return isInverted;}
		@ConstructorProperties({"isInverted", "isPkdStyle","isIpNaming"})
		private PD(boolean isInverted, boolean isPkdStyle, boolean isIpNaming) {
			this.isInverted = isInverted;
			this.isPkdStyle = isPkdStyle;
			this.isIpNaming = isIpNaming;
		}
	};
	protected final PortSpec ps;
	/**
	 * Taken from the PortSpec, not from the constructor argument.
	 */
	protected final Number instanceCount; // i > 1 instance is iterated over.
	protected final Number numPorts; // n_i > 1
	
	
	public int getTotalLen(Number len) {
		// Example: len 8, 4 instances, 2 packed ports gives 64 bits; unpacked numPorts is forced
		// to 1, giving 32.
		return len.intValue() * instanceCount.intValue() * numPorts.intValue();
	}
	
	
	public AbstractPortBus(final String prefix, final String suffix, 
			final PortSpec ps, final Number numPorts) {
		super(prefix, suffix);
		this.ps = ps;
		// Zero is accepted; only null or negative counts are rejected.
		if ((numPorts == null)||(numPorts.intValue() < 0)) throw new IpgenRuntimeException("Num-ports should be non negative int");
		this.instanceCount = ps.instanceCount();
		// Outside packed style each port is a separate bus, so the stored count is 1 and all width
		// products use 1.
		this.numPorts = ps.pd.isPkdStyle() ? numPorts : Integer.valueOf(1);// This modification will affect the lens. 
	}
	
	
	
	
	/*#-----------------------------------------------------------------------------------------------------------------------------*\
	||													Derived Behavior												|
	\*#-----------------------------------------------------------------------------------------------------------------------------*/

	protected Argument NewArg(final Number length, final ArgInitIfc ai) {
		// Width is length times instance count, times numPorts only when packed; e.g. 16 bits, 2
		// instances, 3 packed ports gives 96. The last name is always the IpLike form, whatever
		// the style.
		return new Argument(deriveArgType(ai.getDefaultDirection()), length.intValue() * instanceCount.intValue() * (ps.pd.isPkdStyle() ? numPorts.intValue() : 1), 
				fixW(ai.getName(ps.pd)), suffix(ai.getName(ps.pd)), ai.getPortType(), ai.getName(PD.IpLike));
	}
	protected Argument NewArgNull(final Number length, final ArgInitIfc ai) {
		return null;
	}
	protected Argument NewArg(final Number length, final ArgInitIfc ai, final boolean flipDirection) {
		ArgType direction = ai.getDefaultDirection();
		// The flip is applied before deriveArgType, so on an inverted spec a flipped input becomes
		// input again.
		if (flipDirection) direction = direction.flip();
		return new Argument(deriveArgType(direction), length.intValue() * instanceCount.intValue() * (ps.pd.isPkdStyle() ? numPorts.intValue() : 1), 
				fixW(ai.getName(ps.pd)), suffix(ai.getName(ps.pd)), ai.getPortType(), ai.getName(PD.IpLike));
	}
	
	protected Wire getSubWire(final Wire wire, final Number baseLen, final Integer iterIdx, final Integer portIdx, final AbstractPortBus arg) {
		// Slice width uses the other port's instance count; the slice per port below multiplies
		// again by this port's count.
		final int len = baseLen.intValue() * arg.instanceCount.intValue();
		if (portIdx==null) {
			// With one port, portIdx may be omitted and iterIdx alone picks the instance slice.
			if (numPorts.intValue() == 1) return getIterSubWire(wire, len, iterIdx);
			// Both indices null: the whole wire is used.
			if (iterIdx==null) return wire;
			throw new IpgenRuntimeException("iterIdx cant be specified without specifing portIdx. numPorts =" + numPorts);
		}
		// First picks the port slice of len times this instance count, then the instance slice
		// within it.
		return getIterSubWire(wire.lsubWire(portIdx, len * instanceCount.intValue()), len, iterIdx);
	}
	
	protected boolean eq(Number n1, Number n2) {return n1.intValue()==n2.intValue();}
	
	private Wire getIterSubWire(Wire wire, Number baseLen, Integer iterIdx) {
		if (iterIdx==null) return wire;
		return wire.lsubWire(iterIdx, baseLen);
	}
	
	
	private ArgType deriveArgType(final ArgType argType) {
		if (ps.pd.isInverted()) {
			// Only input and output can be swapped; any other direction throws on an inverted
			// spec.
			if (argType==ArgType.input) return ArgType.output;
			if (argType==ArgType.output) return ArgType.input;
			throw new IpgenRuntimeException("Could not figure out Argument type.");
		}
		return argType;
	}
	
	protected void CheckSanity(AbstractPortBus arg, AbstractPortBus port) {
		// Only the first argument's counts decide the early return.
		if ((arg.instanceCount.intValue() == 1)&&(arg.numPorts.intValue()==1)) return;// Single instance and port: widths need not match
		// Address, data and BRW widths must all match; otherwise stitching throws.
		if ((eq(arg.ps.AW(), port.ps.AW())&&(eq(arg.ps.DW(), port.ps.DW())&&(eq(arg.ps.BRW(), port.ps.BRW()))))) return;
		throw new IpgenRuntimeException("Port-Stitch sanity Failed.");
	}
	
	public interface ArgInitIfc {
		public String getName(final PD pd);
		public IWireType getPortType();
		public ArgType getDefaultDirection();
	}
	
	
	/**
	 * Stitches every argument of this port to the sub-wire of the matching argument of the given port.
	 * @param sn
	 * @param port
	 * @param iterationIdx selects the instance, null selects all instances
	 * @param portIdx selects the port, null selects all ports
	 * @return Stich Node
	 */
	public StitchNode Stitch(final StitchNode sn, final AbstractPortBus port, final Integer iterationIdx, final Integer portIdx) {
		CheckSanity(this, port);
		// Runs after CheckSanity, so a failed check leaves the port unstitched.
		setStitched();
		for (Argument arg : getArguments()) {
			// getUniquePort may return null if the other port lacks this type; getSubWire then
			// receives null.
			if (arg!=null)
				sn.add(arg, port.getSubWire(port.getUniquePort(arg.getPortType()), arg.size(), iterationIdx, portIdx, this));
		}
		return sn;
	}
	
	
	
	
	
}
