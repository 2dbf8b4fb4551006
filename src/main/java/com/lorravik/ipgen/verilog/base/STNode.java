/*
 * Leaf node that renders a StringTemplate, whose PREFIX attribute starts empty.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.Utils;

import java.util.List;

import org.stringtemplate.v4.ST;

public class STNode extends VLeafNode {
	private final ST st;

	public STNode(ST st) {
		super(VNType.STType);
		this.st = st;
		st.add("PREFIX", "");

	}

	@Override
	protected StringBuilder ToString() {
		return new StringBuilder(st.render());
	}

	@Override
	public List<BaseVerilogNode> Expand(String prefix) {
		// ST.add appends a value rather than replacing, so the prefix joins the empty value set in
		// the constructor.
		st.add("PREFIX", prefix);
		return Utils.asListNonNull(this);
	}
}
