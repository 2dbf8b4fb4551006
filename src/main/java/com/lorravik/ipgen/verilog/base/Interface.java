/*
 * Base for interface definitions that list their variables and expose named modports. A ModPort
 * records one direction per interface variable, and stitching code such as IfcStitchNode reads
 * those directions. The interface node itself emits an empty header and trailer and reports
 * canExpand as false. IfcPort pairs a port name with a modport so that it can render its
 * declaration.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.run.IpgenRuntimeException;

import lombok.AllArgsConstructor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class Interface extends VNode  implements StitchNode.Stitchable{
    public final String ifcName;
    public final String path;

    public Interface(String path, String name) {
	super(VNType.Interface, true);
	this.ifcName = name;
	this.path =  path ;
    }

    /**
     * AddPort and IfcStitchNode.add test membership with contains on this list, so Variable
     * equality decides what counts as part of the interface.
     */
    public abstract List<Variable> getVariables();

    @Override
    public boolean canExpand() {
	return false;
    }

    @Override
    protected StringBuilder PreString() {
	return new StringBuilder();
    }
    @Override
    protected StringBuilder PostString() {
	return new StringBuilder();
    }

    public static class ModPort extends VLeafNode {

	/**
	 * Holds one direction per variable; adding the same variable again throws instead of
	 * overwriting.
	 */
	private final HashMap<Variable<?>, Argument.ArgType> directionMap = new HashMap<Variable<?>, Argument.ArgType>();;
	private final Interface ifc;
	private String name;

	public ModPort(Interface ifc, String name) {
	    super(VNType.ModPort);
	    this.name = name;
	    this.ifc = ifc;
	}
	public Interface getIfc() {
	    return ifc;
	}
	/**
	 * Checks variables one by one. If one fails, the variables before it in the same call stay
	 * recorded.
	 */
	public ModPort AddPort(Argument.ArgType direction, Variable<?> ... vars) {
	    for(Variable<?> v : vars) {
		if(!ifc.getVariables().contains(v))
		    throw new IpgenRuntimeException("Given veriable is not defined in interface.");
		if(directionMap.containsKey(v))
		    throw new IpgenRuntimeException("Port alreadt specified in this modPort.");
		directionMap.put(v, direction);
	    }
	    return this;
	}
	public Set<Variable<?>> getVeriables(){
	    // keySet is a view backed by the map, so later AddPort calls show up in it.
	    return directionMap.keySet();
	}

	public Argument.ArgType getDirection(Variable<?> v) {
	    if(!directionMap.containsKey(v)) {
		throw new IpgenRuntimeException("Port not specified in this modport. -- " + v);
	    }
	    return directionMap.get(v);
	}
	@Override
	protected StringBuilder ToString() {
	    return new StringBuilder();
	}
	@Override
	public String toString() {
	    return ifc.getName() + "." + name;
	}
	@Override
	public List<BaseVerilogNode> Expand(String prefix) {
	    // The prefix is prepended directly, which changes what toString returns afterwards.
	    name = prefix + name;
	    return Utils.asListNonNull(this);
	}
    }
    @Override
    public String getName() {
	return ifcName;
    }

    @Override
    public List<IfcPort> getIfcPorts() {
	return new LinkedList<IfcPort>();
    }

    @AllArgsConstructor
    public static class IfcPort {
	public final String name;
	public final ModPort modPort;

	/**
	 * Joins the modport text and the port name with toSpacedString; for example, modport
	 * "bus.slave" and name "s0" give "bus.slave s0".
	 */
	public StringBuilder toDeclaration() {
	    return EmitUtils.toSpacedString(modPort, name);
	}

	@Override
	public String toString() {
	    return name;
	}
    }
}
