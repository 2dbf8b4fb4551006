/*
 * Register variable whose slices and indexed elements are themselves Regs.
 */
package com.lorravik.ipgen.verilog.base;

public class Reg extends Variable<Reg> {

	public Reg(String name) {
		super(VarType.reg, name);
	}

	public Reg(String name, Number length) {
		super(VarType.reg, length, name);
	}

	public Reg(Reg reg, Number end, Number start) {
		super(reg, end, start);
	}

	public Reg(Object index, Reg reg) {
		super(index, reg);
	}

	public Reg(Variable<?> v) {
		this(v.getName(), v.size());
		// Copies the variable's name and width, then registers the new Reg in that variable's
		// dependantVars.
		v.dependantVars.add(this);
	}

	@Override
	public Reg subWire(Number end, Number start) {
		return new Reg(this, end, start);
	}

	@Override
	public Reg get(Object index) {
		return new Reg(index, this);
	}

	@Override
	public boolean isSimple() {
		return false; // TODO: is this too agressive
	}

}
