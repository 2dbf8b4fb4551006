/*
 * Renders Verilog if/else chains. IfNode emits "if(cond) begin" and "end". Each elseNode call adds
 * an ElseNode sibling whose header reopens the block as "end else [if(cond)] begin", and that node
 * has no closing text.
 */
package com.lorravik.ipgen.verilog.base;

public class IfNode extends VNode {
    private final Conditions.Condition condition;

    public IfNode(Conditions.Condition condition) {
	super(VNType.Block, false);
	this.condition = condition;
    }

    public ElseNode elseNode(Conditions.Condition condition) {
	ElseNode ret = new ElseNode(condition);
	addSibling(ret);
	return ret;
    }

    /**
     * A null condition selects the plain else form in ElseNode.PreString.
     */
    public ElseNode elseNode() { return elseNode(null); }

    /**
     * The condition must be non-null here, since getCondition is called on it.
     */
    @Override
    protected StringBuilder PreString() {
	return new StringBuilder()
		.append("if(")
		.append(condition.getCondition())
		.append(") begin");
    }

    @Override
    protected StringBuilder PostString() {
	return new StringBuilder("end");
    }

    public class ElseNode extends VNode {
	private final Conditions.Condition elseCondition;

	private ElseNode() { this(null); }
	private ElseNode(Conditions.Condition condition) {
	    super(VNType.Block, false);
	    this.elseCondition = condition;
	}

	@Override
	protected StringBuilder PreString() {
	    // The header starts with "end" to close the preceding branch, e.g. "end \nelse if(x)
	    // begin", which is why PostString below is empty.
	    StringBuilder ret = new StringBuilder()
		    .append("end \n")
		    .append("else");
	    if(elseCondition != null) {
		ret.append(" if(");
		ret.append(elseCondition.getCondition());
		ret.append(")");
	    }
	    ret.append(" begin");

	    return ret;
	}

	@Override
	protected StringBuilder PostString() {
	    return new StringBuilder();
	}

    }
}
