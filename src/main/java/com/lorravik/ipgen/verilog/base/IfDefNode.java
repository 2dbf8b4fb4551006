/*
 * Emits preprocessor conditional blocks. IfDefNode renders "`ifdef NAME", or "`ifndef NAME" when
 * isNotDefined is set, and closes with "`endif //NAME". elseNode creates an ElseDefNode and
 * attaches it through addSibling; that node renders "`else" and has no closing text of its own.
 */
package com.lorravik.ipgen.verilog.base;

public class IfDefNode extends VNode {
    private final String ifName;
    private final boolean isNotDefined;

    public IfDefNode(String ifName, boolean isNotDefined, VNType NodeType) {
	super(NodeType, false);
	this.ifName = ifName;
	this.isNotDefined = isNotDefined;
    }
    public IfDefNode(String ifName, boolean isNotDefined) {
	this(ifName, isNotDefined, VNType.IfdefElse);
    }
    public IfDefNode(String ifName) {
	this(ifName, false);
    }

    @Override
    protected StringBuilder PreString() {
	StringBuilder ret = new StringBuilder();
	// isNotDefined inserts "n" to give "`ifndef". The leading newline separates the directive from
	// earlier output.
	ret.append("\n`if"+ (isNotDefined?"n":"") +"def ").append(ifName);
	return ret;
    }

    @Override
    protected StringBuilder PostString() {
	StringBuilder ret = new StringBuilder();
	ret.append("`endif //").append(ifName).append("\n");
	return ret;
    }

    public class ElseDefNode extends VNode{
	private final String elseName;

	private ElseDefNode(String elseName) {
	    super(VNType.IfdefElse, false);
	    this.elseName = elseName;
	}
	private ElseDefNode() { this(null); }

	@Override
	protected StringBuilder PreString() {
	    StringBuilder ret = new StringBuilder();
	    // A non-null elseName renders "`elsif name"; null renders plain "`else".
	    if(elseName != null) {
		ret.append("`elsif ").append(elseName);
	    }else {
		ret.append("`else");
	    }
	    return ret;
	}
	@Override
	protected StringBuilder PostString() {
	    return new StringBuilder();
	}

    }

    /**
     * Creates a plain else branch and places it with addSibling. Callers add the else contents to
     * the returned node.
     */
    public ElseDefNode elseNode() {
	ElseDefNode ret = new ElseDefNode();
	addSibling(ret);
	return ret;
    }
}
