package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.MiscUtils;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Variable;
import com.lorravik.ipgen.verilog.base.Wire;

import java.util.LinkedList;
import java.util.List;

/* Base for all ports */
/*    Specific type of port, like address-controls-data
 */
public abstract class AbstractPort extends Prefixable{
	
	public AbstractPort(final String prefix, final String suffix) {
		super(prefix, suffix);
	}
	
	/*#-----------------------------------------------------------------------------------------------------------------------------*\
	||													Derived Behavior												|
	\*#-----------------------------------------------------------------------------------------------------------------------------*/
	public abstract String getPortName();
	
	/**
	 * Arguments the port declares; the lookup, declare and stitch helpers below all iterate this
	 * list in its order.
	 */
	public abstract List<Argument> getArguments();
	

	/**
	 * All arguments of this port that are of the given wire type.
	 * @param wireType required wire type
	 * @return matching arguments, possibly empty
	 */
	public List<Argument> getPorts(final Argument.IWireType wireType) {
		// LinkedList keeps the order of getArguments, so callers see matches in declaration order.
		List<Argument> ret = new LinkedList<Argument>();
		for (Argument arg : getArguments()) {
			if (arg.isTypeOf(wireType))
				ret.add(arg);
		}
		return ret;
	}

	/**
	 * The only argument of the given type; null if none exists, throws if there are several.
	 */
	public Argument getUniquePort(final Argument.IWireType portType) {
		// Returns null rather than throwing when nothing matches, so optional arguments can be
		// absent.
		List<Argument> list = getPorts(portType);
		if (list.isEmpty()) return null;
		if (list.size() > 1) throw new IpgenRuntimeException("Multiple Arguments with same PortType. Cannot uniquely return.");
		return list.get(0);
	}

	/**
	 * One declaration per argument, in getArguments order.
	 */
	public List<Variable.VarDecl> declare() {
		List<Variable.VarDecl> ret = new LinkedList<Variable.VarDecl>();
		for (Argument arg : getArguments()) {
			ret.add(arg.declare());
		}
		return ret;
	}

	/**
	 * Set by every Stitch and StitchNull call; only clearStitched resets it.
	 */
	private boolean isStitched = false; 
    public boolean isStitched() {return isStitched;}
    public void setStitched() {isStitched = true;}
    public void clearStitched() {isStitched = false;}
	

	
	public abstract StitchNode StitchNull(StitchNode sn);
	
	/*#-----------------------------------------------------------------------------------------------------------------------------*\
	||													Stitch & helpers												|
	\*#-----------------------------------------------------------------------------------------------------------------------------*/

	/**
	 * Concat all the ports of given type into a single port
	 */
	static 
	Wire ConcatPorts(Argument.IWireType portType, AbstractPort[] ports) {
		// An empty port array and ports that all lack the type both yield null, not an empty
		// concat.
		if ((ports.length==0)) return null;
		List<Wire> wires = new LinkedList<Wire>();
		for (AbstractPort port: ports) {
			// Throws if any port holds two arguments of this type; ports with none are skipped, so
			// the concat can be narrower than ports.length would suggest.
			Wire uniquePort = port.getUniquePort(portType);
			if (uniquePort!=null) wires.add(uniquePort);
		}
		if (wires.isEmpty()) return null;
		// Reversed before concatenation, so the first port in the array ends up in the last
		// position passed to Concat.
		return Ops.Concat(MiscUtils.ReverseList(wires).toArray(new Wire[0]));
	}

	public StitchNode Stitch(StitchNode sn, AbstractPort[] ports) {
		// Marked stitched before the loop, so a throw inside it still leaves the flag set.
		setStitched();
		for (Argument arg : getArguments()) {
			// A null concat is passed on to the stitch node when no port has a matching argument.
			sn.add(arg, ConcatPorts(arg.getPortType(), ports));
		}
		return sn;
	}

}
