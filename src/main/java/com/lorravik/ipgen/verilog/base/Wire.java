/*
 * Concrete wire variable type, plus nameless Wire subclasses that print a sized literal, a
 * replicated tie value, a constant, a condition or any object instead of a name. Each of those
 * subclasses reports isSimple false, so replaceIn never renames a variable after one of them.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.EmitUtils;

public class Wire extends Variable<Wire> {


	public Wire(String name) {
		super(VarType.wire,name);
	}


	public Wire(String name, Number length) {
		super(VarType.wire,length,name);
	}

	private Wire(Wire w, Number end, Number start) {
		super(w, end, start);
		
	}
	
	public Wire(Object index, Wire wire) {
		super(index, wire);
	}
		

	/**
	 * Creates an unrelated wire with a prefixed name and this wire's width; it is not registered
	 * as a dependant.
	 */
	public Wire newWire(String prefix){
		return new Wire(EmitUtils.prefix(prefix, this.getName()), size());
	}
	
	public Reg newReg(String prefix){
		return new Reg(EmitUtils.prefix(prefix, this.getName()), size());
	}


	@Override
	public Wire subWire(Number end, Number start) {
		return new Wire(this, end, start);
	}


	@Override
	public Wire get(Object index) {
		return new Wire(index, this);
	}

	public static class TieConst extends Wire {

		private final Object exp;
		private final Number len;

		public TieConst(Object exp, Number lenght) {
			// Prints as width'bvalue: TieConst(5) gives binary 101 of length 3, hence 3'b101.
			super((String) null, lenght);
			this.exp = exp;
			this.len = lenght;
		}

		public TieConst(Integer i) {
			// A negative integer yields its 32-bit two's complement text, so the width becomes 32.
			this(Integer.toBinaryString(i), Integer.toBinaryString(i).length());
		}

		@Override
		public String toString() {
			return len.toString() + "'b" + exp.toString();
		}

		@Override
		public boolean isSimple() {
			return false;
		}
	}

	public static class TieBase extends Wire {

		private final Number len;
		private final String tie;

		public TieBase(Number lenght, String tie) {
			super((String) null, lenght);
			len = lenght;
			this.tie = tie;
		}

		@Override
		public String toString() {
			// One bit prints a plain literal such as 1'b0; wider ties nest the width and the
			// one-bit literal in two EmitUtils.Curley calls, forming a replication.
			if (len.intValue() == 1) {
				return 1 + "'b" + tie;
			} else {
				return EmitUtils.Curley(len.toString() + EmitUtils.Curley(1 + "'b" + tie)).toString();
			}
		}

		@Override
		public boolean isSimple() {
			return false;
		}
	}

	public static class TieLow extends TieBase {

		public TieLow(Number lenght) {
			super(lenght, "0");
		}
	}

	public static class TieX extends TieBase {

		public TieX(Number lenght) {
			super(lenght, "x");
		}
	}

	public static class TieHigh extends TieBase {

		public TieHigh(Number lenght) {
			super(lenght, "1");
		}
	}

	public static class One extends Wire {

		public One() {
			// Width 0, so its declaration has no range; it always prints as 1.
			super((String) null, 0);
		}

		@Override
		public String toString() {
			return "1";
		}

		@Override
		public boolean isSimple() {
			return false;
		}

	}

	public static class Zero extends Wire {

		public Zero() {
			super((String) null, 0);
		}

		@Override
		public String toString() {
			return "0";
		}

		@Override
		public boolean isSimple() {
			return false;
		}

	}

	public static class Cosnt extends Wire {

		private final Number constant;

		public Cosnt(Number constant) {
			// Fixed width 1 whatever the constant's size; the number prints as is.
			super((String) null, 1);
			this.constant = constant;
		}

		@Override
		public String toString() {
			return constant.toString();
		}

		@Override
		public boolean isSimple() {
			return false;
		}

	}

	public static class Condn extends Wire {

		private final Conditions.Condition cond;

		public Condn(Conditions.Condition cond) {
			super((String) null, 1);
			this.cond = cond;
		}

		@Override
		public String toString() {
			return cond.toString();
		}

		@Override
		public boolean isSimple() {
			return false;
		}

	}

	public static class ObjectWire extends Wire {

		private final Object obj;

		public ObjectWire(Object obj) {
			this(obj, 1);
		}

		/**
		 * Prints obj.toString() and takes the given width, 1 by default.
		 */
		public ObjectWire(Object obj, Number length) {
			super((String) null, length);
			this.obj = obj;
		}

		@Override
		public String toString() {
			return obj.toString();
		}

		@Override
		public boolean isSimple() {
			return false;
		}

	}

}
