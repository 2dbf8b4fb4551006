/*
 * Wraps a named Verilog integer and makes nodes for it. IntDecl renders "integer name = value;"
 * and IntAssign renders "name = value;". Both read the outer name field, and both of their Expand
 * methods rewrite that shared field with EmitUtils.prefix. Expanding either node therefore renames
 * the integer for every node built from this IntType.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;

import java.util.List;

public class IntType {
    private static final String integerString = "integer";
    private String name;
    public IntType(String name) {
	this.name = name;
    }
    @Override
    public String toString() {
	return name;
    }
    /**
     * Returns the node without adding it anywhere. The overload below adds it to v and returns
     * this for chaining.
     */
    public BaseVerilogNode assign(Object value) {
	return new IntAssign(value);
    }
    public IntType assign(Object value, VNode v) {
	v.add(new IntAssign(value));
	return this;
    }

    /**
     * The initial value must be an int, whereas assign accepts any Object rendered through
     * toSpacedString.
     */
    public IntType declare(int value, VNode v) {
	v.add(new IntDecl(value));
	return this;
    }

    public class IntAssign extends VLeafNode{
	private final Object value;

	public IntAssign(Object value) {
	    super(VNType.IntAssign);
	    this.value = value;
	}
	@Override
	protected StringBuilder ToString() {
	    return EmitUtils.toSpacedString(
		    name,
		    "=",
		    value,
		    ";");
	}

	@Override
	public List<BaseVerilogNode> Expand(String prefix) {
	    name = EmitUtils.prefix(prefix, name);
	    return Utils.asListNonNull(this);
	}

    }

    public class IntDecl extends VLeafNode{

	private final int value;

	public IntDecl(int value) {
	    super(VNType.IntDecl);
	    this.value = value;
	}
	@Override
	protected StringBuilder ToString() {
	    return EmitUtils.toSpacedString(
		    integerString,
		    name,
		    "=",
		    (value),
		    ";");
	}

	@Override
	public List<BaseVerilogNode> Expand(String prefix) {
	    name = EmitUtils.prefix(prefix, name);
	    return Utils.asListNonNull(this);
	}

    }
}
