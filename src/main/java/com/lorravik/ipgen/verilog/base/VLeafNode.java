/*
 * Base for tree nodes without children: print indents the text from ToString to the given tab
 * level, and getPlaceHolders always returns a new empty list. StringNode emits fixed text and
 * returns itself unchanged from Expand.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.Utils;

import java.util.List;

public abstract class VLeafNode extends BaseVerilogNode
{
	public VLeafNode(VNType type)
	{
		super(type);
	}

	abstract protected StringBuilder ToString();

	@Override
	protected StringBuilder print(int tabIndex)
	{
		return Tabify(tabIndex, ToString());
	}
	
	@Override
	public List<PlaceHolder> getPlaceHolders() 
	{
		return Utils.newLinkedList();
	}

	public static class StringNode extends VLeafNode
	{
		/**
		 * Held by reference and returned as-is, so later edits to the builder show up in the
		 * output.
		 */
		private final StringBuilder sb;
		
		public StringNode(StringBuilder  sb)
		{
			super(VNType.STType);
			this.sb = sb;
		}

		public StringNode(String s)
		{
			this(new StringBuilder(s));
		}

		@Override
		protected StringBuilder ToString()
		{
			return sb;
		}

		@Override
		public List<BaseVerilogNode> Expand(String prefix)
		{
			return Utils.asList(this);
		}
	}

	
}
