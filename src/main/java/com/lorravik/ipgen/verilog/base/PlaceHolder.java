/*
 * Leaf node that renders nothing and is marked deleted when created. It reports itself through
 * getPlaceHolders so callers can find it by type and later supply a value with setObj, which its
 * LazyWire prints.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.Utils;

import java.util.List;

public class PlaceHolder extends VLeafNode {

	private Object obj;
	private PlaceHolderType placeHolderType;

	public PlaceHolder(PlaceHolderType placeHolderType) {
		super(VNType.PlaceHolder);
		this.placeHolderType = placeHolderType;
		delete();

	}

	@Override
	protected StringBuilder ToString() {
		return new StringBuilder();
	}

	@Override
	public List<BaseVerilogNode> Expand(String prefix) {
		return Utils.asList(this);
	}

	@Override
	public List<PlaceHolder> getPlaceHolders() {
		return Utils.asList(this);
	}

	public Wire getLazyWire() {
		return new LazyWire();
	}

	public class LazyWire extends Wire {

		public LazyWire() {
			super("", 1);
		}

		@Override
		public String toString() {
			// Reads obj at render time, so setObj must be called before rendering or this throws a
			// NullPointerException.
			return obj.toString();
		}

		@Override
		public boolean isSimple() {
			return false;
		}
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public static enum PlaceHolderType {
		DbgAutoInc
	}

	public PlaceHolderType getPlaceHolderType() {
		return placeHolderType;
	}

}
