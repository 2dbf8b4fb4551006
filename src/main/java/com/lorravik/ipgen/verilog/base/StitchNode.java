/*
 * Builds one Verilog module instantiation for a Stitchable. Parameter, argument and interface-port
 * connections are recorded through the add overloads, then either printed as instance text by
 * ToString or inlined by Expand. Each port-bundle overload passes the pair to that bundle's Stitch
 * method and returns its result, so calls can be chained. Width mismatches are settled inside
 * add(Argument, Wire): a narrow wire is padded with tie-low bits or fresh NOCON wires, and a wide
 * simple wire is cut with subWire. Arguments still unconnected at emit or expand time are filled
 * in then, and every NOCON wire created is declared with the instance.
 */
package com.lorravik.ipgen.verilog.base;

import static com.lorravik.common.util.EmitUtils.Paran;
import static com.lorravik.common.util.EmitUtils.toCommaLineString;
import static com.lorravik.ipgen.verilog.base.Ops.Concat;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.ip.module.MMPorts;
import com.lorravik.ipgen.ip.module.MemLikeModule;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Argument.ArgType;
import com.lorravik.ipgen.verilog.base.Interface.IfcPort;
import com.lorravik.ipgen.verilog.port.AbstractPort;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.AccessPort;
import com.lorravik.ipgen.verilog.port.CommonPort;
import com.lorravik.ipgen.verilog.port.CountPort;
import com.lorravik.ipgen.verilog.port.DebugPort;
import com.lorravik.ipgen.verilog.port.GenericPorts;
import com.lorravik.ipgen.verilog.port.MallocPort;
import com.lorravik.ipgen.verilog.port.MemoryPorts;
import com.lorravik.ipgen.verilog.port.PackedMemoryPorts;
import com.lorravik.ipgen.verilog.port.PackedPortCollection;
import com.lorravik.ipgen.verilog.port.PortCollection;
import com.lorravik.ipgen.verilog.port.ReadPort;
import com.lorravik.ipgen.verilog.port.ReadUpdatePort;
import com.lorravik.ipgen.verilog.port.ReadWritePort;
import com.lorravik.ipgen.verilog.port.RefreshPort;
import com.lorravik.ipgen.verilog.port.WritePort;

import java.util.LinkedList;
import java.util.List;

public class StitchNode extends VLeafNode 
{
	/**
	 * Prefix for generated filler wire names. With instanceName "u0" the first two fillers are
	 * NOCON_u0_0 and NOCON_u0_1, because the index is the current size of noCons.
	 */
	private final String NOCON = "NOCON_";
	public final Stitchable module;
	/**
	 * Not final because Expand rewrites it with the outer prefix when the module cannot be
	 * inlined.
	 */
	public String instanceName;
	private final List<ParamStitch>		params		= new LinkedList<ParamStitch>();
	private final List<ArgStitch>		arguments	= new LinkedList<ArgStitch>();
	/**
	 * getWireStitch requires this list to hold as many entries as the module has interface ports.
	 */
	private final List<IfcPortStitch>	ifcPorts	= new LinkedList<IfcPortStitch>();
	
	/**
	 * Filler wires made by getNoCon; ToString and Expand declare them ahead of the connections
	 * that use them.
	 */
	private final List<Wire>			noCons		= new LinkedList<Wire>();
	
	/**
	 * Raw text lines emitted before and after the instance statement; only ToString prints them,
	 * Expand ignores them.
	 */
	public final List<String> preLines = new LinkedList<String>();
	public final List<String> postLines = new LinkedList<String>();
	
	/**
	 * Contract for anything that can be instantiated: its ports, parameters and interface ports,
	 * the name printed as the module type, and, when canExpand is true, its own body for inlining
	 * under a prefix.
	 */
	public static interface Stitchable 
	{
		List<Argument>		getArguments();
		List<Parameter>		getParameters();
		List<IfcPort>		getIfcPorts();
		String				getName();
		
		List<BaseVerilogNode> Expand(String prefix);

		boolean				canExpand();
	}
	
	/**
	 * When true, null or zero-width wires are kept as empty connections like ".arg()" instead of
	 * being replaced by tie-low or NOCON filler.
	 */
	public final boolean createNullAssoc;

	public StitchNode(Stitchable m, String instanceName) 
	{
		super(VNType.StitchNode);
		module = m;
		this.instanceName = instanceName;
		createNullAssoc = false;
	}

	public StitchNode(Stitchable m, String instanceName, boolean createNullAssoc) 
	{
		super(VNType.StitchNode);
		module = m;
		this.instanceName = instanceName;
		this.createNullAssoc = createNullAssoc;
	}
	
	public StitchNode add(Parameter param, Object value)
	{
		params.add(new ParamStitch(param, value));
		return this;
	}

	/**
	 * Looks up each listed parameter by name in the module, which throws IpgenRuntimeException if
	 * none matches. It then binds either that parameter's value or the parameter object itself as
	 * the value.
	 */
	public StitchNode add(List<Parameter> paramList, boolean stitchValues) 
	{
		for(Parameter p: paramList) {
			add(getParamByName(p.getName()), 
								stitchValues ? p.getValue() : p);
		}
		return this;
	}

	/**
	 * Throws if arg is not one of the module's own Argument objects, compared by reference.
	 * Example: for an 8-bit argument and a 5-bit wire, the 3 missing bits come from TieLow(3) for
	 * ArgType.input, or from a 3-bit NOCON wire for any other type. Both are placed ahead of the
	 * wire in the Concat.
	 */
	public StitchNode add(Argument arg, Wire wire)
	{
		if (!hasArgument(arg)) 
			throw new RuntimeException("Asked argument is not part of the module being stitched. " +
					"--" + arg);

		// A zero-width wire counts as no wire only in createNullAssoc mode; otherwise it falls
		// through to the size comparison.
		if (createNullAssoc && wire != null && wire.size() == 0) 
			wire = null;
		
		// Without createNullAssoc, getWireForNull returns filler of exactly arg.size() bits, so
		// execution then takes the equal-size branch.
		if (wire == null) {
			if (createNullAssoc) {
				arguments.add(new ArgStitch(arg, null));
				return this;
			} else 
				wire = getWireForNull(arg);
		}
		if (arg.size() == wire.size())
			arguments.add(new ArgStitch(arg, wire));
		else if (arg.size() > wire.size())
		{
			// Only plain ArgType.input is padded with tie-low; inputBit, inputLogic and outputs
			// all take the NOCON branch.
			if (arg.getArgType() == ArgType.input) {
				Wire temp = Concat(new Wire.TieLow(arg.size() - wire.size()), wire);
				arguments.add(new ArgStitch(arg, temp));
			}
			else {
				Wire temp = Concat(getNoCon (arg.size() - wire.size()), wire);
				arguments.add(new ArgStitch(arg, temp));
			}
		} else { //arg.size() < wire.size()
			// A wider simple wire is cut with subWire(arg.size(), 0); a wide non-simple wire is
			// connected at full width.
			arguments.add(new ArgStitch(arg, wire.isSimple() ? wire.subWire (arg.size(),  0) : wire));
		}
		
		return this;
	}

	/**
	 * Outputs get a NOCON wire to drive; every other argument type is tied low at its full width.
	 */
	private Wire getWireForNull(Argument arg) 
	{
		return (arg.getArgType() == ArgType.output) ? 
										getNoCon (arg.size()) : 
										new Wire.TieLow(arg.size());
	}

	/**
	 * Registering the wire in noCons is what gets it declared; the size read before adding keeps
	 * names unique within this instance.
	 */
	protected Wire getNoCon(int size) 
	{
		Wire ret = new Wire(NOCON + instanceName + "_" + noCons.size(), size);
		noCons.add(ret);
		return ret;
	}
	
	public StitchNode add (AbstractPortBus arg, AbstractPortBus wire, Integer iterationIdx, Integer portIdx) {
		return arg.Stitch(this, wire, iterationIdx, portIdx);
	}

	public StitchNode add (ReadPort arg, ReadPort rport, Integer iterationIdx, Integer portIdx) {
		return arg.Stitch(this, rport, iterationIdx, portIdx);
	}
	
	public StitchNode add (WritePort arg, WritePort wport, Integer iterationIdx, Integer portIdx) {
		return arg.Stitch(this, wport, iterationIdx, portIdx);
	}

	public StitchNode add (ReadWritePort arg, ReadWritePort rwport, Integer iterationIdx, Integer portIdx) {
		return arg.Stitch(this, rwport, iterationIdx, portIdx);
	}
	
	public StitchNode add (RefreshPort arg, RefreshPort refrport, Integer iterationIdx, Integer portIdx) {
		return arg.Stitch(this, refrport, iterationIdx, portIdx);
	}

	public StitchNode add (ReadUpdatePort arg, ReadUpdatePort aport, Integer iterationIdx, Integer portIdx) {
		return arg.Stitch(this, aport, iterationIdx, portIdx);
	}

	public StitchNode add (MallocPort arg, MallocPort aport, Integer iterationIdx, Integer portIdx) {
		return arg.Stitch(this, aport, iterationIdx, portIdx);
	}

	public StitchNode add (CountPort arg, CountPort cport, Integer iterationIdx, Integer portIdx) {
		return arg.Stitch(this, cport, iterationIdx, portIdx);
	}
	
	public StitchNode add (AccessPort arg, AccessPort aport, Integer iterationIdx, Integer portIdx) {
		return arg.Stitch(this, aport, iterationIdx, portIdx);
	}

	/**
	 * Here the read-write bundle drives the call through StitchReverse, pairing it with separate
	 * read and write bundles.
	 */
	public StitchNode add (ReadPort rport, WritePort wport, ReadWritePort rwport, Integer iterationIdx, Integer portIdx) {
		return rwport.StitchReverse(this, rport, wport, iterationIdx, portIdx);
	}
	
	public StitchNode add (ReadWritePort rwport, ReadPort rport, Integer iterationIdx, Integer portIdx) {
		return rwport.Stitch(this, rport, iterationIdx, portIdx);
	}

	public StitchNode add (ReadWritePort rwport, WritePort wport, Integer iterationIdx, Integer portIdx) {
		return rwport.Stitch(this, wport, iterationIdx, portIdx);
	}

	public StitchNode add (CommonPort arg, CommonPort cport) {
		return arg.Stitch(this, cport);
	}

	public StitchNode add (PortCollection arg, PortCollection ports, Integer iterationIdx) {
		return arg.Stitch(this, ports, iterationIdx);
	}

	public StitchNode add (MemoryPorts arg, MemoryPorts mports) {
		return arg.Stitch(this, mports);
	}
	
	@Override
	protected StringBuilder ToString() 
	{
		// Runs first so every module argument appears and so any NOCON wires it creates are
		// declared by DeclareNoCons. Later calls add nothing more, because the filled arguments
		// now count as stitched.
		StitchUnstitched();
		return new StringBuilder()
		.append("\n\n")
		.append(DeclareNoCons())
		.append(getPreLines())
		.append(EmitUtils.toSpacedString (module.getName (), getParamStitch(), instanceName, getWireStitch(), ";\n"))
		.append(getPostLines())
		;
	}
	
	/**
	 * Passes null through add, so each gap becomes an empty connection or filler, depending on
	 * createNullAssoc.
	 */
	private void StitchUnstitched ()
	{
		for (Argument arg: getUnStitchedPorts ())
			add (arg, null);
	}

	private StringBuilder DeclareNoCons() 
	{
		StringBuilder ret = new StringBuilder();
		for (Wire noCon: noCons)
			ret.append(noCon.declare());
		return ret;
	}

	private StringBuilder getWireStitch () 
	{
		// Only the counts are compared, so a wrong or duplicated interface port is not detected
		// here.
		if (module.getIfcPorts().size() != ifcPorts.size())
			throw new IpgenRuntimeException("Interface Ports unconnected. Cannot stitch module.");
		
		//Maybe we should orde port like the ports in the Module definition..
		List<Object> ports = new LinkedList<Object>();
		// Argument connections come out in the order they were added, followed by the interface
		// ports, not in module declaration order.
		ports.addAll (arguments);
		ports.addAll(ifcPorts);
		
		StringBuilder ret = Tabify (1, Paran (toCommaLineString (ports.toArray ())));
		return ret;
	}

	private StringBuilder getParamStitch () 
	{
		// With no parameters the "#( )" override block is left out entirely.
		if (params.isEmpty ())
			return new StringBuilder();
		StringBuilder sb = new StringBuilder()
					.append("\n#(\n").append(toCommaLineString (params)).append("\n)\n")
					
					;
		return Tabify (1, sb );
	}

	private static class ParamStitch
	{
		final Parameter param;
		final Object value;
		
		public ParamStitch(Parameter param, Object value) 
		{
			this.param = param;
			this.value = value;
		}
		
		@Override
		public String toString() 
		{
			// Prints a named parameter override, ".name(value)".
			return "." + param + Paran(value);
		}
	}

	private static class ArgStitch
	{
		final Argument arg;
		final Wire wire;
		
		public ArgStitch(Argument arg, Wire wire) 
		{
			this.arg		= arg;
			this.wire		= wire;
		}
		
		@Override
		public String toString() 
		{
			// A null wire exists only in createNullAssoc mode and prints as an explicitly open
			// port.
			if (wire == null)
				return "." + arg + "()";
			return "." + arg + Paran(wire);
		}
	}

	private static class IfcPortStitch
	{
		final IfcPort port;
		final IfcStitchNode sn;
		
		public IfcPortStitch(IfcPort port, IfcStitchNode sn) 
		{
			super();
			this.port = port;
			this.sn = sn;
		}

		@Override
		public String toString() 
		{
			// An interface port is connected to the instance name of its IfcStitchNode, not to a
			// wire.
			return "." + port + Paran(sn.instanceName);
		}
	}
	
	/**
	 * Returns arguments in module order that have no ArgStitch yet.
	 */
	public List<Argument> getUnStitchedPorts () {
		List<Argument> ret = new LinkedList<Argument>();
		for (Argument arg: module.getArguments()) {
			if (!isStitched(arg))
				ret.add(arg);
		}
		return ret;
	}

	/**
	 * Matches by reference, so a distinct Argument object with the same name still counts as
	 * unstitched.
	 */
	private boolean isStitched(Argument arg) 
	{
		for (ArgStitch as : arguments)
			if (as.arg  == arg) 
				return true;
		return false;
	}

	public boolean hasArgument(Argument arg) 
	{
		for (Argument a : module.getArguments())
			if(a == arg) 
				return true;
		return false;
	}

	/**
	 * Returns the first parameter whose name matches exactly.
	 */
	private Parameter getParamByName(String name) 
	{
		for (Parameter p :module.getParameters()) {
			if(p.getName().equals(name)) 
				return p;
		}
		throw new IpgenRuntimeException("No paramter found with name --" + name);
	}

	
	/**
	 * Neither membership in the module nor duplicates are checked here.
	 */
	public StitchNode add(IfcPort port, IfcStitchNode sn) {
		ifcPorts.add(new IfcPortStitch(port, sn));
		return this;
	}
	
	@Override
	public List<BaseVerilogNode> Expand(String prefix)
	{
		// Inlines the instance. It fills the gaps and declares NOCON wires under the outer prefix,
		// then declares the module's parameters and arguments under the instance prefix. Inputs
		// are assigned from their wires and other types drive their wires; null connections are
		// skipped. Finally it appends the module's own expanded body.
		if (module.canExpand()) 
		{
			StitchUnstitched();
			final String newPrefix = EmitUtils.prefix(prefix, instanceName);
			List<BaseVerilogNode> ret = new LinkedList<BaseVerilogNode>(); 
			for (Wire nocon: noCons)
				ret.addAll (nocon.declare().Expand(prefix));

			for(ParamStitch ps : params) {
				// Writes the bound values into the module's own Parameter objects, changing shared
				// state. It must run before the declarations below so they carry this instance's
				// values.
				ps.param.setValue(ps.value);
			}
			for (Parameter param : module.getParameters())
				ret.addAll(param.declare().Expand(newPrefix));

			for (Argument arg: module.getArguments())
				ret.addAll (arg.declare().Expand(newPrefix));

			for (ArgStitch as : arguments)
				if (as.wire == null)
					continue;
				else if (as.arg.getArgType() == ArgType.input)
					ret.add(as.arg.assign(as.wire));
				else
					ret.add(as.wire.assign(as.arg));

			ret.addAll(module.Expand(newPrefix));
			return ret;
		}
		else
		{
			// Not inlined: only the name gets the prefix, in place, so expanding twice prefixes it
			// twice.
			instanceName = EmitUtils.prefix(prefix, instanceName);
			return Utils.asListNonNull(this);
		}
	}

	public StitchNode add (AbstractPortBus portbus, AbstractPort[] ports) {
		return portbus.Stitch(this, ports);
	}


	public StitchNode add (PortCollection arg, PackedPortCollection ports, Integer iterationIdx) {
		return arg.Stitch(this, ports, iterationIdx);
	}

	public StitchNode add (PackedMemoryPorts args, MemoryPorts ports) {
		return args.Stitch(this, ports);
	}

	public StitchNode add (MMPorts arg, MMPorts m, Integer iterIdx, Integer startTypeIdx) {
		return arg.Stitch(this, m, iterIdx, startTypeIdx);
	}

	public StitchNode add (MemoryPorts arg, MMPorts m, Integer iterIdx, Integer startTypeIdx) {
		return arg.Stitch(this, m, iterIdx, startTypeIdx);
	}

	public StitchNode add (MemLikeModule arg, MemLikeModule m, int iterIdx, int startTypeIdx) {
		// Connects the common ports first and then the port set, both on the same node.
		return this.add(arg.common, m.common).add(arg.ports, m.ports, iterIdx, startTypeIdx);
	}

	public StitchNode add(BankLikeModule arg, MemLikeModule m, int iterIdx, int typeIdx) {
		return this.add(arg.ports.common, m.common).add(arg.ports, m.ports, iterIdx, typeIdx);
	}

	public StitchNode addPreLine(String line) {
		// A null line is ignored rather than stored.
		if(line != null) preLines.add(line);
		return this;
	}

	public StitchNode addPostLine(String line) {
		if(line != null) postLines.add(line);
		return this;
	}

	protected StringBuilder getPreLines() {
		final StringBuilder ret = new StringBuilder();
		for(String line : preLines) {
			ret.append(line).append("\n");
		}
		return ret;
	}

	protected StringBuilder getPostLines() {
		final StringBuilder ret = new StringBuilder();
		for(String line : postLines) {
			ret.append(line).append("\n");
		}
		return ret;
	}

	public  StitchNode add(GenericPorts arg, GenericPorts wire, Integer iterIdx) {
		// Direction is reversed here: the wire-side collection's Stitch receives the argument
		// side.
		return wire.Stitch(this, arg, iterIdx);
	}

	public StitchNode add(DebugPort arg, DebugPort wire) {
		return arg.Stitch(this, wire);
	}

	public StitchNode add(PackedPortCollection arg, PortCollection wire) {
		return arg.Stitch(this, wire);
	}
}
