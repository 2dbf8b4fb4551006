/*
 * Builds Verilog expression wires from operand variables: each static factory wraps its operands
 * in a Wire subclass that computes the result width when constructed and produces the expression
 * text from toString. N-ary operators share OpOnWires, which joins the operands' text with an
 * operator string and wraps it as Encapsule chooses. Unary operators, shifts, the conditional and
 * replication each render their own form. Every result reports isSimple as false, and shift,
 * conditional and replication wires throw when sliced or indexed.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.ipgen.run.IpgenRuntimeException;

public class Ops {
	/**
	 * Base for n-ary operators; the subclass supplies the width and a minimum operand count that
	 * the constructor enforces.
	 */
	private static abstract class OpOnWires extends Wire {
		private final Variable<?>[] wires;
		private final String op;
		private final Encapsule en;

		/**
		 * Chooses how the joined operand text is wrapped: through EmitUtils.Paran, through
		 * EmitUtils.Curley, or left bare for NOON.
		 */
		protected static enum Encapsule {
			PAREN {
				public StringBuilder Encapsulate(Object e) {
					return EmitUtils.Paran(e);
				}
			},
			CURLEY {
				public StringBuilder Encapsulate(Object e) {
					return EmitUtils.Curley(e);
				}
			},
			NOON {
				public StringBuilder Encapsulate(Object e) {
					return new StringBuilder().append(e);
				}
			};

			abstract public StringBuilder Encapsulate(Object e);
		}

		/**
		 * Defaults to the PAREN wrapping.
		 */
		public OpOnWires(Variable<?>[] wires, String op, int minNumOfArgs, int outputSize) {
			this(wires, op, minNumOfArgs, outputSize, Encapsule.PAREN);
		}

		/**
		 * Subclasses compute outputSize inside their super call, so it runs before the count
		 * check. With no operands, getMaxSize throws its own message first, while sumAllSize
		 * returns 0 and the check here throws instead.
		 */
		public OpOnWires(Variable<?>[] wires, String op, int minNumOfArgs, int outputSize, Encapsule en) {
			super(null, outputSize);
			if (wires.length < minNumOfArgs)
				throw new EstimatorRuntimeException(
						"Min number of argumnes needed :" + minNumOfArgs + " given : " + wires.length);
			this.wires = wires;
			this.op = op;
			this.en = en;
		}

		@Override
		public String toString() {
			// Puts op between each pair of operands before wrapping; for example AND(a, b) joins a
			// and b with " & ".
			return en.Encapsulate(EmitUtils.insertDelim(op, (Object[]) wires)).toString();
		}

		@Override
		public boolean isSimple() {
			return false;
		}
	}

	/* Arithmetic Ops */

	public static Wire MULT(Variable<?>... wires) {
		return new MULT(wires);
	}

	private static class MULT extends OpOnWires {
		public MULT(Variable<?>[] wires) {
			// Width is the widest operand, not a sum or product: operands of 8 and 4 bits give 8.
			super(wires, "*", 1, getMaxSize(wires));
		}
	}

	/* Boolean Ops */
	public static Wire AND(Variable<?>... wires) {
		return new AND(wires);
	}

	private static class AND extends OpOnWires {
		public AND(Variable<?>[] wires) {
			super(wires, " & ", 1, getMaxSize(wires));
		}
	}

	public static Wire ADD(Variable<?>... wires) {
		return new ADD(wires);
	}

	private static class ADD extends OpOnWires {
		public ADD(Variable<?>[] wires) {
			// Needs at least two operands, unlike AND, OR, XOR and MULT, which accept one.
			super(wires, " + ", 2, getMaxSize(wires));
		}
	}

	public static Wire SUB(Variable<?>... wires) {
		return new SUB(wires);
	}

	private static class SUB extends OpOnWires {
		public SUB(Variable<?>[] wires) {
			super(wires, " - ", 2, getMaxSize(wires));
		}
	}

	public static Wire OR(Variable<?>... wires) {
		return new OR(wires);
	}

	private static class OR extends OpOnWires {
		public OR(Variable<?>... wires) {
			super(wires, " | ", 1, getMaxSize(wires));
		}
	}

	public static Wire XOR(Variable<?>... wires) {
		return new XOR(wires);
	}

	private static class XOR extends OpOnWires {
		public XOR(Variable<?>... wires) {
			super(wires, " ^ ", 1, getMaxSize(wires));
		}
	}

	/* Concat Ops */

	public static Wire Concat(Variable<?>... wires) {
		return new Concat(wires);
	}

	private static class Concat extends OpOnWires {
		public Concat(Variable<?>[] wires) {
			// Width is the sum of operand widths, so 3-bit and 5-bit operands give 8. The output
			// is wrapped with EmitUtils.Curley rather than parentheses.
			super(wires, " , ", 1, sumAllSize(wires), Encapsule.CURLEY);
		}
	}

	private static abstract class UnaryOpOnWire extends Wire {
		private final String op;
		private final Variable<?> wire;

		public UnaryOpOnWire(String op, Variable<?> wire) {
			// Result width equals the operand's width.
			super(null, wire.size());
			this.op = op;
			this.wire = wire;
		}

		@Override
		public String toString() {
			// Uses the operand's toString, so a compound operand renders its expression;
			// e.g. NOT(a) renders "~a".
			return op + wire.toString();
		}

		@Override
		public boolean isSimple() {
			return false;
		}
	}

	/* Unary Ops */

	public static Wire NOT(Variable<?> wire) {
		return new NOT(wire);
	}

	private static class NOT extends UnaryOpOnWire {
		public NOT(Variable<?> wire) {
			super("~", wire);
		}
	}

	public static Wire UXOR(Variable<?> wire) {
		return new UXOR(wire);
	}

	private static class UXOR extends UnaryOpOnWire {
		public UXOR(Variable<?> wire) {
			super("^", wire);
		}
	}

	public static Wire UOR(Variable<?> wire) {
		return new UOR(wire);
	}

	private static class UOR extends UnaryOpOnWire {
		public UOR(Variable<?> wire) {
			super("|", wire);
		}
	}

	/* Helpers to calculate required size */

	private static int sumAllSize(Variable<?>[] wires) {
		int ret = 0;
		for (Variable<?> wire : wires) {
			ret += wire.size();
		}
		return ret;
	}

	/**
	 * Starts at -1 so any non-negative operand size replaces it; sizes 4, 8 and 2 give 8.
	 */
	private static int getMaxSize(Variable<?>[] wires) {
		if (wires.length < 1)
			throw new EstimatorRuntimeException("Wire array is Empty");
		int ret = -1;
		for (int i = 0; i < wires.length; i++) {
			if (ret < wires[i].size())
				ret = wires[i].size();
		}
		return ret;

	}

	private static class Shift extends Wire {
		private final boolean leftShift;
		private final Variable<?> var;
		private final Object shiftBy;

		public Shift(Variable<?> var, Object shiftBy, boolean leftShift) {
			// Only a Number shift amount changes the width: an 8-bit var gives 10 when shifted
			// left by 2 and 5 when shifted right by 3. Any other shift object keeps var's width. A
			// Parameter counts as a Number here, so its intValue is read and throws if its value
			// is not numeric.
			super("", var.size() + (shiftBy instanceof Number ? ((leftShift ? 1 : -1) * ((Number) shiftBy).intValue()) : 0));
			this.var = var;
			this.shiftBy = shiftBy;
			this.leftShift = leftShift;
		}

		@Override
		public String toString() {
			// Renders in parentheses, for example "(a << 2)".
			return "(" + var.toString() + (leftShift ? " << " : " >> ") + shiftBy + ")";
		}

		@Override
		public Wire subWire(Number end, Number start) {
			throw new IpgenRuntimeException("Cant create subwire out of shifted wire");
		}

		@Override
		public Wire get(Object index) {
			throw new IpgenRuntimeException("Cant index a shifted wire");
		}

		@Override
		public boolean isSimple() {
			return false;
		}
	}

	public static Wire LeftShift(Variable<?> var, Object shiftBy) {
		return new Shift(var, shiftBy, true);
	}

	public static Wire RightShift(Variable<?> var, Object shiftBy) {
		return new Shift(var, shiftBy, false);
	}

	static class Conditional extends Wire {

		private final Conditions.Condition cond;
		private final Variable<?> wire1, wire2;

		public Conditional(Conditions.Condition cond, Variable<?> wire1, Variable<?> wire2) {
			// Width is the wider of the two branches; 4-bit and 6-bit branches give 6.
			super(null, Utils.max(wire1.size(), wire2.size()));
			this.cond = cond;
			this.wire1 = wire1;
			this.wire2 = wire2;

		}

		@Override
		public String toString() {
			// Joins cond, "?", wire1, ":" and wire2 with spaces, then wraps the result through
			// EmitUtils.Paran.
			return EmitUtils.Paran(EmitUtils.toSpacedString(cond.toString(), "?", wire1, ":", wire2)).toString();
		}

		@Override
		public boolean isSimple() {
			return false;
		}

		@Override
		public Wire subWire(Number end, Number start) {
			throw new IpgenRuntimeException("Cant create subwire out of Conditional wire");
		}

		@Override
		public Wire get(Object index) {
			throw new IpgenRuntimeException("Cant index a Conditional wire");
		}

	}

	/**
	 * A wire holding the given variable replicated a number of times
	 */

	public static Wire REPLICATE(Variable<?> var, Number replicas) {
		return new Replication(var, replicas);
	}

	private static class Replication extends Wire {
		private final Variable<?> var;
		private final Number replicas;

		public Replication(Variable<?> var, Number replicas) {
			// Width is the operand width times replicas.intValue(); a 4-bit var replicated 3 times
			// gives 12.
			super("", var.size() * replicas.intValue());
			this.var = var;
			this.replicas = replicas;
		}

		@Override
		public String toString() {
			// Renders the replica count followed by the braced operand, with the whole wrapped in
			// braces again.
			return EmitUtils.Curley(new StringBuilder().append(replicas).append(EmitUtils.Curley(var))).toString();
		}

		@Override
		public Wire subWire(Number end, Number start) {
			throw new IpgenRuntimeException("Cant create subwire out of shifted wire");
		}

		@Override
		public Wire get(Object index) {
			throw new IpgenRuntimeException("Cant index a shifted wire");
		}

		@Override
		public boolean isSimple() {
			return false;
		}
	}
}
