/*
 * Builds a Verilog for loop. A ForVar declares a uniquely named integer in a given node. A ForLoop
 * then takes its init, condition and increment through chained calls, and each of the three may be
 * set only once; a second call throws IpgenRuntimeException. PreString renders all three as
 * "for(init;cond;incr) begin" and PostString renders "end". All three parts are expected to be set
 * before rendering.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.run.IpgenRuntimeException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ForLoop extends VNode {

    public static class ForVar extends VLeafNode {

	/**
	 * Counter shared by every ForVar, so each name gets a distinct numeric suffix. For example,
	 * the first two ForVar("i", v) become "i1" and "i2".
	 */
	private static final AtomicInteger uniqueForInt = new AtomicInteger(0);

	private final String varName;
	public ForVar(String varName, VNode v) {
	    super(VNType.VarDecl);
	    this.varName = varName + uniqueForInt.incrementAndGet();

	    // The declaration registers itself in v, so callers do not add it separately.
	    v.add(this);
	}

	/**
	 * Renders the declaration, e.g. "integer i1;", while toString below yields only the name for
	 * use inside expressions.
	 */
	@Override
	protected StringBuilder ToString() {
	    return new StringBuilder("integer ").append(varName).append(";");
	}

	@Override
	public List<BaseVerilogNode> Expand(String prefix) {
	    return Utils.linkedList(this);
	}

	@Override
	public String toString() {
	    return varName;
	}

    }

    /**
     * Its toString (the suffixed name) is spliced into the init, condition and increment text.
     */
    private ForVar forvar;
    private StringBuilder init;
    private StringBuilder incr;
    private Conditions.Condition condn;

    public ForLoop(ForVar forvar) {
	super(VNType.Block, false);
	this.forvar = forvar;
    }


    @Override
    public List<BaseVerilogNode> Expand(String prefix) {
	return super.Expand(prefix);
    }


    public ForLoop initzero() {
	return init("0");
    }

    public ForLoop init(Object init) {
	if(this.init != null) {
	    throw new IpgenRuntimeException("multiple init called on forloop");
	}
	// For example, init(0) on variable i1 gives "i1 = 0".
	this.init = new StringBuilder().append(forvar).append(" = ").append(init);
	return this;
    }

    /**
     * Builds the condition "variable < max" through Conditions.LT, and is bound by the same
     * single-set rule as setCondn.
     */
    public ForLoop tillMax(Object max) {
	return setCondn(Conditions.LT(forvar, max));
    }

    public ForLoop setCondn(Conditions.Condition condn) {
	if(this.condn != null) {
	    throw new IpgenRuntimeException("multiple Condition called on forloop");
	}
	this.condn = condn;
	return this;
    }
    public ForLoop increment() {
	// Produces "i1=i1+1" for variable i1.
	return setIncr(new StringBuilder().append(forvar).append("=").append(forvar).append("+1"));
    }

    public ForLoop setIncr(StringBuilder incr) {
	if(this.incr != null) {
	    throw new IpgenRuntimeException("multiple Increments called on forloop");
	}
	this.incr = incr;
	return this;
    }


    @Override
    protected StringBuilder PreString() {
	return new StringBuilder()
		.append("for(")
		.append(init).append(";")
		.append(condn.getCondition()).append(";")
		.append(incr).append(") begin")
		;
    }
    @Override
    protected StringBuilder PostString() {
	return new StringBuilder("end");
    }

}
