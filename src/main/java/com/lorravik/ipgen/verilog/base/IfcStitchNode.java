/*
 * Connects chosen interface variables of an instance to wires. add checks each variable, fits the
 * wire to the variable's width and records the pair. ToString then appends one assign statement
 * per pair after the base StitchNode text. The modport direction of each variable decides both the
 * padding and which side of the assign holds the instance member.
 */
package com.lorravik.ipgen.verilog.base;

import java.util.LinkedList;
import java.util.List;

public class IfcStitchNode extends StitchNode {
    List<VarStitch> variables = new LinkedList<>();
    private final Interface.ModPort modPort;

    public IfcStitchNode(Interface.ModPort modPort, String instance) {
	super(modPort.getIfc(), instance);
	this.modPort = modPort;
    }

    public IfcStitchNode add(Variable<?> var, Wire wire) {
	// Variables outside the interface are rejected with a RuntimeException.
	if(!modPort.getIfc().getVariables().contains(var)) {
	    throw new RuntimeException("Asked Variable is not part of the Interface being stitched.");
	}
	// A null wire is replaced by a no-connect wire of the variable's width.
	if(wire == null)wire = getNoCon(var.size());
	if(var.size() == wire.size()) {
	    variables.add(new VarStitch(var, wire));
	}else if(var.size() > wire.size()) {
	    if(modPort.getDirection(var) == Argument.ArgType.input) {
		Wire temp =Ops.Concat(new Wire.TieLow(var.size() - wire.size()), wire);
		variables.add(new VarStitch(var, temp));
	    }else {
		Wire temp = Ops.Concat(getNoCon(var.size() - wire.size()), wire);
		variables.add(new VarStitch(var, temp));

	    }
	}else {
	    // A wider wire is cut to subWire(var.size(), 0).
	    variables.add(new VarStitch(var, wire.subWire(var.size(), 0)));
	}
	return this;
    }

    @Override
    protected StringBuilder ToString() {
	return super.ToString().append(getVariableStitch());
    }

    private String getVariableStitch() {
	String ret = "";
	for(VarStitch vs : variables) {
	    ret += "\nassign ";
	    // Inputs give "assign inst.var = wire;" and outputs give "assign wire = inst.var;".
	    // getDirection throws for variables the modport lacks.
	    if(modPort.getDirection(vs.var) == Argument.ArgType.input) {
		ret += instanceName + "." + vs.var.getName() + " = " + vs.wire.toString();
	    }else {
		ret += vs.wire.toString() + " = " + instanceName + "." + vs.var.getName();
	    }
	    ret += ";";
	}
	return ret;
    }

    public static class VarStitch {
	private final Variable<?> var;
	private final Wire wire;
	public VarStitch(Variable<?> var, Wire wire) {
	    this.var = var;
	    this.wire = wire;
	}
    }
}
