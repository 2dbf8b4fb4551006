/*
 * Port argument fixed to the output direction; both constructors forward to Argument, the second
 * without a length.
 */
package com.lorravik.ipgen.verilog.base;

public class OutputWire extends Argument {

	public OutputWire(Number length, String name, String bindingName, IWireType portType) {
		super(ArgType.output, length, name, bindingName, portType);
	}

	public OutputWire(String name, String bindingName, IWireType portType) {
		super(ArgType.output, name, bindingName, portType);
	}

}
