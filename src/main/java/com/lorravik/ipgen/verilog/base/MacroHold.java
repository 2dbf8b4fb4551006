/*
 * Wraps content between two Verilog line comments. The start and end texts are prefixed with "//"
 * once at construction and then returned as header and trailer.
 */
package com.lorravik.ipgen.verilog.base;

public class MacroHold extends VNode {

    private final StringBuilder start;
    private final StringBuilder end;

    public MacroHold(StringBuilder start, StringBuilder end) {
	super(VNType.Block, false);
	this.start = new StringBuilder().append("//").append(start);
	this.end = new StringBuilder().append("//").append(end);
    }

    @Override
    protected StringBuilder PreString() {
	return start;
    }

    @Override
    protected StringBuilder PostString() {
	return end;
    }

}
