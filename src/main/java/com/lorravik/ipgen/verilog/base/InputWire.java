/*
 * Argument fixed to ArgType.input. One constructor forwards an explicit length and the other omits
 * it.
 */
package com.lorravik.ipgen.verilog.base;

public class InputWire  extends Argument{
    public InputWire(Number length, String name, String net, IWireType portType) {
	super(ArgType.input, length, name , net, portType);
    }
    public InputWire(String name, String net, IWireType portType) {
	super(ArgType.input, name , net, portType);
    }
}
