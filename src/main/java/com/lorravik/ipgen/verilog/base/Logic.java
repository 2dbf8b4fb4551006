/*
 * Variable of type logic. subWire builds a slice through the private range constructor, indexed
 * get throws as unsupported, and isSimple reports false.
 */
package com.lorravik.ipgen.verilog.base;

public class Logic extends Variable<Logic> {
    public Logic(Number length, String name) {
	super(VarType.logic, length, name);
    }
    public Logic(String name) {
	super(VarType.logic, name);
    }
    private Logic(Logic w, Number end, Number start) {
	super(w, end, start);
    }
    @Override
    public Logic subWire(Number end, Number start) {
	return new Logic(this, end, start);
    }
    @Override
    public Logic get(Object index) {
	throw new RuntimeException("Not supported");
    }
    @Override
    public boolean isSimple() {
	return false;
    }

}
