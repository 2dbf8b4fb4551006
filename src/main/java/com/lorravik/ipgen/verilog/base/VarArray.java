/*
 * Models a Verilog array of regs or wires: the constructor creates one element variable per
 * position, named with the array name and a bracketed number, and a WireArrayDecl node prints the
 * array declaration. Elements are reached either by constant position, which returns a prebuilt
 * element, or by an arbitrary index expression, which makes a new indexed variable remembered in
 * pseudoList so that a later prefix also renames it.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.run.IpgenRuntimeException;

import java.util.LinkedList;
import java.util.List;

public abstract class VarArray<T extends Variable<T>> {

	private interface InitIfc<T> {
		T initVar(String name, Number length);
	}

	protected final LinkedList<T> list;
	protected final LinkedList<T> pseudoList;
	protected String name;
	protected final Number arrLength;
	protected final Number wireSize;

	/**
	 * Requires arrLength of at least one; e.g. name mem with arrLength 3 builds elements mem[0],
	 * mem[1] and mem[2], each wireSize wide.
	 */
	public VarArray(InitIfc<T> initIfc, String name, Number wireSize, Number arrLength) {
		if (arrLength.intValue() <= 0) {
			throw new IpgenRuntimeException("Wire array size less than one.");
		}
		this.name = name;
		this.list = new LinkedList<T>();
		this.pseudoList = new LinkedList<T>();
		this.arrLength = arrLength;
		this.wireSize = wireSize;
		for (int i = 0; i < arrLength.intValue(); i++) {
			list.add(initIfc.initVar(name + "[" + i + "]", wireSize));
		}
	}

	@Override
	public String toString() {
		return name;
	}

	public VarArray<T>.WireArrayDecl declare() {
		return new WireArrayDecl();
	}

	public VarArray<T> declare(VNode vnode) {
		vnode.add(this.declare());
		return this;
	}

	protected abstract StringBuilder getPreDecl();

	private class WireArrayDecl extends VLeafNode {

		public WireArrayDecl() {
			super(VNType.VarDecl);
		}

		@Override
		protected StringBuilder ToString() {
			StringBuilder ret = getPreDecl();
			// Appends the range 0:arrLength-1 after the element declaration from getPreDecl, e.g.
			// 0:4-1 for four elements.
			ret.append(EmitUtils.Brackets("0:" + arrLength + "-1"));
			ret.append(";");
			return ret;
		}

		@Override
		public List<BaseVerilogNode> Expand(String prefix) {
			// Prefixes the array name and every element and pseudo variable; setNamePrefix also
			// reaches their dependants.
			name = EmitUtils.prefix(prefix, name);
			for (T w : list)
				w.setNamePrefix(prefix);
			for (T w : pseudoList)
				w.setNamePrefix(prefix);
			return Utils.asListNonNull(this);
		}

	}

	public T get(int i) {
		return list.get(i);
	}

	public abstract T get(Object index);

	public static class RegArray extends VarArray<Reg> {

		public RegArray(String name, Number wireSize, Number arrLength) {
			super(new VarArray.InitIfc<Reg>() {
				@Override
				public Reg initVar(String name, Number size) {
					return new Reg(name, size);
				}
			}, name, wireSize, arrLength);
		}

		@Override
		protected StringBuilder getPreDecl() {
			// A throwaway Reg with the array name and element width supplies the type and width
			// part of the declaration.
			return new Reg(name, wireSize).toDeclaration(false);
		}

		@Override
		public Reg get(Object index) {
			Reg ret = new Reg(name, wireSize);
			this.pseudoList.add(ret);
			return ret.get(index);
		}


	}

	public static class WireArray extends VarArray<Wire> {

		public WireArray(String name, Number wireSize, Number arrLength) {
			super(new VarArray.InitIfc<Wire>() {
				@Override
				public Wire initVar(String name, Number size) {
					return new Wire(name, size);
				}
			}, name, wireSize, arrLength);
		}

		@Override
		protected StringBuilder getPreDecl() {
			return new Wire(name, wireSize).toDeclaration(false);
		}

		@Override
		public Wire get(Object index) {
			Wire ret = new Wire(name, wireSize);
			this.pseudoList.add(ret);
			return ret.get(index);
		}

	}
}
