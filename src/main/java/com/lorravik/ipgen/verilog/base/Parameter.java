/*
 * Named Verilog parameter that is also a Number, so it can stand in for widths or amounts while
 * rendering as its upper-cased name. Booleans are stored as 1 or 0 and strings are wrapped in
 * double quotes. Numeric accessors unwrap the value only when it is a Number. declare() yields a
 * node whose Expand renames this parameter.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;

import java.util.List;

public class Parameter extends Number {

	private static final String parameterString = "parameter";
	private String name;
	private Object value = null;

	private Parameter(String name, Object value) {
		this.name = name;
		setValue(value);
	}

	public static Parameter MakeObjectParam(String name, Object value) {
		return new Parameter(name, value);
	}

	public Parameter(String name, boolean value) {
		this(name, value ? 1 : 0);
	}

	public Parameter(String name, String str) {
		// The Object cast selects the private constructor; without it, the call would resolve back
		// to this same String constructor.
		this(name, (Object) ("\"" + str + "\""));
	}

	public Parameter(String name, Number val) {
		this(name, (Object) val);
	}

	public void setValue(Object val) {
		this.value = val;
	}

	public void setValue(boolean val) {
		setValue(val ? 1 : 0);
	}

	public void setValue(String str) {
		// The cast selects the Object overload rather than recursing into this method.
		setValue((Object) ("\"" + str + "\""));
	}

	public void setValue(Number str) {
		setValue((Object) str);
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Expressions reference the parameter by name, not by value.
		return name.toUpperCase();
	}

	public StringBuilder toDeclaration() {
		return EmitUtils.toSpacedString(parameterString, name.toUpperCase(), "=", getValue());
	}

	@Override
	public double doubleValue() {
		// A null or non-numeric value, such as a quoted string, throws here and in the other
		// numeric accessors.
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else {
			throw new RuntimeException("Parameter not of number type");
		}
	}

	@Override
	public float floatValue() {
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		} else {
			throw new RuntimeException("Parameter not of number type");
		}
	}

	@Override
	public int intValue() {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		} else {
			throw new RuntimeException("Parameter not of number type");
		}
	}

	@Override
	public long longValue() {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		} else {
			throw new RuntimeException("Parameter not of number type");
		}
	}

	public ParamDecl declare() {
		return new ParamDecl();
	}

	public class ParamDecl extends VLeafNode {

		public ParamDecl() {
			super(VNType.ParamDecl);
		}

		@Override
		protected StringBuilder ToString() {
			// Same text as toDeclaration, plus a closing semicolon.
			return EmitUtils.toSpacedString(parameterString, name.toUpperCase(), "=", getValue(), ";");
		}

		@Override
		public List<BaseVerilogNode> Expand(String prefix) {
			// Renames the enclosing Parameter, so later references and declarations use the
			// prefixed name; expanding twice prefixes twice.
			name = EmitUtils.prefix(prefix, name);
			return Utils.asListNonNull(this);
		}
	}

	public String getName() {
		return name;
	}

	public void PrefixName(String prefix) {
		this.name = EmitUtils.prefix(prefix, name);
	}

	public void setName(String name) {
		this.name = name;
	}
}
