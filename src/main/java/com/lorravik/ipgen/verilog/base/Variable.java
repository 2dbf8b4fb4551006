/*
 * Core model of a Verilog variable: a name, a VarType and a VarLength describing either a bit
 * range within a declared width or an index expression. Slices and indexed views are new Variable
 * objects that register as dependants of the variable they came from, so renaming or prefixing the
 * source reaches every view. assign builds AssignNode leaves that record themselves on both sides,
 * which lets Collapse, driven through VarDecl from VNode, drop a declaration whose only assignment
 * copies another simple variable of the same type and width, renaming it to that source.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.run.IpgenRuntimeException;

import java.util.LinkedList;
import java.util.List;

public abstract class Variable<T extends Variable<T>> {

	static public enum VarType {
		wire {
			@Override
			public String toString() {
				return "wire";
			}
		},
		reg, logic;
	}

	/**
	 * Slices and indexed views built from this variable; rename and setNamePrefix recurse into
	 * them.
	 */
	List<Variable<?>> dependantVars = new LinkedList<Variable<?>>();
	/**
	 * Assignments with this variable on the left side; replaceIn requires exactly one.
	 */
	List<Variable<?>.AssignNode> assingments = new LinkedList<Variable<?>.AssignNode>();
	/**
	 * Assignments with this variable on the right side.
	 */
	List<Variable<?>.AssignNode> assingeds = new LinkedList<Variable<?>.AssignNode>();
	protected final VarType varType;
	protected final VarLength length;
	protected String name;
	private boolean isComplex = false;

	public T get() {
		return (T) this;
	}

	public Variable(VarType varType, String name) {
		this(varType, 1, name);
	}

	public Variable(VarType varType, Number length, String name) {
		this.varType = varType;
		this.length = new VarLength(length);
		this.name = name == null ? "" : name;
	}

	/**
	 * Slice bounds are offsets from v's own start: the width may not exceed v's, and the shifted
	 * range must stay within v's max and min. For an 8-bit w, subWire(6,2) gives end 6 and start
	 * 2; slicing that again with (3,1) gives end 5 and start 3, printed with range text 5-1:3.
	 */
	protected Variable(T v, Number end, Number start) {
		if (end.intValue() - start.intValue() > v.length.end.intValue() - v.length.start.intValue() ||
				v.length.start.intValue() + end.intValue() > v.length.max.intValue() ||
				v.length.start.intValue() + start.intValue() < v.length.min.intValue()) {
			throw new RuntimeException(
					"Index out of bound " + v.toDeclaration(false) + " " + end + " " + start);
		}
		this.varType = v.varType;
		this.length = new VarLength(v.length.start.intValue() + end.intValue(),
				v.length.start.intValue() + start.intValue(), v.length.max, v.length.min);
		this.name = v.getName();
		v.addDependantVar(this);
	}

	
	
	/**
	 * Indexed view: the zeroed length carries only the index, so size() is 0 and the name prints
	 * followed by the bracketed index.
	 */
	public Variable(Object index, T v) {
		this.varType = v.varType;
		this.name = v.getName();
		this.length = new VarLength(index);
		v.addDependantVar(this);
	}

	protected void addDependantVar(Variable<?> variable) {
		dependantVars.add(variable);
	}

	public StringBuilder toDeclaration(boolean hideType) {
		// hideType passes null in place of the type word, leaving only width and name.
		return EmitUtils.toSpacedString(hideType ? null : varType, length.toDeclaration(), getName());
	}

	@Override
	public String toString() {
		return getName() + length;
	}

	public String getName() {
		return name;
	}

	public int size() {
		return length.end.intValue() - length.start.intValue();
	}

	public VarDecl declare() {
		return new VarDecl(this, false);
	}

	public T declare(VNode vn) {
		vn.add(this.declare());
		return (T) this;
	}

	public abstract T subWire(Number end, Number start);

	/**
	 * Slice number iterationIdx of equal-width pieces: lsubWire(2, 4) is subWire(12, 8).
	 */
	public T lsubWire(Number iterationIdx, Number increment) {
		return subWire((iterationIdx.intValue() + 1) * increment.intValue(),
				iterationIdx.intValue() * increment.intValue());
	}

	/**
	 * Bit i as the slice from i+1 down to i.
	 */
	public T get(int i) {
		return subWire(i + 1, i);
	}

	private void addAssignment(Variable<?>.AssignNode assignNode) {
		if (this != assignNode.lhs) {
			throw new IpgenRuntimeException("Something went wrong in assign Node");
		}
		assingments.add(assignNode);

	}

	private void addAssiged(Variable<?>.AssignNode assignNode) {
		if (this != assignNode.rhs) {
			throw new IpgenRuntimeException("Something went wrong in assign Node");
		}
		assingeds.add(assignNode);
	}

	/**
	 * Renames this variable and all its dependants to r's name, and registers this variable under
	 * r, so a later prefix applied to r also reaches them.
	 */
	private void replace(Variable<?> r) {
		if (this.size() != r.size()) {
			throw new IpgenRuntimeException("Cant replace a var, length mismatch.");
		}
		this.name = r.getName();
		r.dependantVars.add(this);
		for (Variable<?> v : dependantVars) {
			v.rename(r.getName());
		}

	}

	private void rename(String newName) {
		this.name = newName;
		for (Variable<?> v : dependantVars) {
			v.rename(newName);
		}
	}

	/**
	 * Succeeds only when this variable has exactly one assignment, its right side has the same
	 * VarType, both are simple, the widths match and the assignment is a child of v; then this
	 * variable takes the right side's name and the assignment is deleted. E.g. with wire a and
	 * assign a = b, a and its slices print as b.
	 */
	private boolean replaceIn(VNode v) {
		if (assingments.size() != 1) {
			return false;
		}
		Variable<?> r = assingments.get(0).rhs;
		if (this.varType != r.varType) {
			return false;
		}
		if (this.isSimple() && r.isSimple()) {
			if (this.size() != r.size()) {
				return false;
			}
			if (!v.isChild(assingments.get(0))) {
				return false;
			}
			this.replace(r);
			assingments.get(0).delete();
			return true;
		}
		return false;
	}

	public boolean isSimple() {
		// Uses reference comparison: a variable counts as simple only while its start and end are
		// the very objects recorded as min and max, it has no index and it was not marked complex;
		// indexed views are never simple.
		return length.min == length.start
				&& length.max == length.end
				&& length.index == null
				&& !isComplex;
	}

	public void setComplex() {
		this.isComplex = true;
	}

	public abstract T get(Object index);

	public static class VarDecl extends VLeafNode {

		private final Variable<?> var;
		private final boolean hideType;

		public VarDecl(Variable<?> var) {
			this(var, false);
		}

		public VarDecl(Variable<?> var, boolean hideType) {
			super(VNType.VarDecl);
			this.var = var;
			this.hideType = hideType;
		}

		@Override
		protected StringBuilder ToString() {
			return var.toDeclaration(hideType).append(";");
		}

		/**
		 * Deletes this declaration when its variable was folded into another one within v.
		 */
		public void Collapse(VNode v) {
			if (var.replaceIn(v)) {
				this.delete();
			}
		}

		@Override
		public List<BaseVerilogNode> Expand(String prefix) {
			// Prefixing happens through declarations: the variable and all its dependants get the
			// prefix.
			var.setNamePrefix(prefix);
			return Utils.asListNonNull(this);

		}

	}

	private class AssignNode extends VLeafNode {

		private final Variable<?> lhs;
		private final Variable<?> rhs;
		private final boolean isBlocking;

		private AssignNode(Variable<?> lhs, Variable<?> rhs) {
			this(lhs, rhs, true);
		}

		private AssignNode(Variable<?> lhs, Variable<?> rhs, boolean isBlocking) {
			super(VNType.Assign);
			this.lhs = lhs;
			this.rhs = rhs;
			this.isBlocking = isBlocking;
			// Registering on both sides lets replaceIn find the single assignment; each add method
			// rejects a node whose side is not the receiver.
			lhs.addAssignment(this);
			rhs.addAssiged(this);
		}

		@Override
		protected StringBuilder ToString() {
			// Variable.this is the variable assign was called on, the left side; reg targets print
			// without the assign keyword, and the blocking flag chooses = or <=.
			return EmitUtils.toSpacedString(Variable.this.varType == VarType.reg ? "" : "assign", lhs,
					isBlocking ? "=" : "<=", rhs, ";");
		}

		@Override
		public List<BaseVerilogNode> Expand(String prefix) {
			// Names are not changed here; they change through the variables' declarations.
			return Utils.asListNonNull(this);

		}

	}

	/**
	 * Bit range from start up to end within the declared range from min to max, or, when index is
	 * set, an index expression with all bounds zero.
	 */
	private static class VarLength {

		private final Number end;
		private final Number start;
		private final Number max;
		private final Number min;
		private final Object index;

		private VarLength(Number length) {
			this(length, 0);
		}

		private VarLength(Number end, Number start) {
			this(end, start, end, start);
		}

		private VarLength(Number end, Number start, Number max, Number min) {
			this.end = end;
			this.start = start;
			this.max = max;
			this.min = min;
			this.index = null;
		}

		public VarLength(Object index) {
			this.end = this.start = this.max = this.min = 0;
			this.index = index;
		}

		@Override
		public String toString() {
			if (index != null) {
				return EmitUtils.Brackets(index).toString();
			}
			// Full width prints nothing, a single bit prints only its start, and anything else
			// prints end-1:start, e.g. 6-1:2.
			if (start.intValue() <= min.intValue() && end.intValue() >= max.intValue()) {
				return "";
			}
			if (end.intValue() - 1 == start.intValue()) {
				return EmitUtils.Brackets(start).toString();
			}
			return EmitUtils.Brackets(end + "-1:" + start).toString();
		}

		public StringBuilder toDeclaration() {
			if (this.index != null) {
				return EmitUtils.Brackets(index);
			}

			// Zero widths, as in One and Zero wires, declare no range; otherwise the text is end -
			// 1:start, e.g. 8 - 1:0.
			if (end.intValue() - start.intValue() < 1) {
				return new StringBuilder();
			}
			// a single-bit width is left out unless it is given by a parameter
			if (end.intValue() == 1) {
				if(end.getClass() != Parameter.class) {
					return new StringBuilder();
				}
			}
			return EmitUtils.Brackets(end.toString() + " - 1:" + start);
		}
	}

	public VarType getVarType() {
		return this.varType;
	}

	public void setNamePrefix(String prefix) {
		// The prefix goes to this variable and recursively to every dependant.
		this.name = EmitUtils.prefix(prefix, this.getName());
		for (Variable<?> v : this.dependantVars) {
			v.setNamePrefix(prefix);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Variable<?> other = (Variable<?>) obj;
		if (getName() == null) {
			if (other.getName() != null)
				return false;
		} else if (!getName().equals(other.getName()))
			return false;
		return true;
	}

	public BaseVerilogNode assign(Variable<?> var) {
		return new AssignNode(this, var);
	}

	public BaseVerilogNode assignNonBlocking(Variable<?> var) {
		return new AssignNode(this, var, false);
	}

}
