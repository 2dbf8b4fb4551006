/*
 * Translates an ANTLR expression tree, rooted at a node labelled EXPRESSION, into a Java source
 * expression string. emitJava passes the root's first child to the recursive toJava, which
 * dispatches on each node's text label. Logical operators become parenthesised infix, and
 * comparison, shift, arithmetic and unary operators become calls to Operators methods. Literals
 * are copied, and identifiers or keywords with a SELECTOR child become mapped function calls.
 * Function arguments are nested EXPRESSION subtrees, each wrapped in a new Expression by
 * getExpressionsFor and emitted recursively. Unknown labels, bitwise binary operators and
 * malformed TERNARY or UNARY_OP nodes raise IllegalStateException.
 */
package com.lorravik.estimator.postfilter.constructs;

import com.lorravik.common.util.TreeUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  This class is used as a wrapper for a postfilter raw expression
 *  The constructor stores the root Node and the emit function
 *  traverses through the tree and emits the corresponding Java code.
 */
@Data
public class Expression implements Emittable {
    private static final Logger L = LoggerFactory.getLogger(Expression.class);
    private final CommonTree root;

    public Expression(final CommonTree root) {
        // Only a tree whose root label is EXPRESSION is accepted, because emitJava assumes the
        // real content starts at the root's first child.
        if(!"EXPRESSION".equals(root.getText())) {
            throw new IllegalArgumentException(
                "Improper Tree used in constructor. Root node label is wrong");
        }
        this.root = root;
    }

    /*
     *  Emits the expression as Java code.
     *  Public API
     *  */
    public String emitJava() {
        // Only child 0 is translated, and any further children of the root are ignored.
        return toJava(root.getChild(0));
    }

    /*
     *  Helper functions
     */
    private static String toJava(final Tree node){
	final StringBuilder sb = new StringBuilder();
        final String nodetext = node.getText();
        L.debug("Node Label"+nodetext);
	/* Below is the set of if-else branches over the node label into which
	 *  the input tree is divided. */
	if(nodetext.equals("TERNARY")){
	    // A one-child TERNARY node is emitted as its child alone. A three-child node is cond ? a :
	    // b.
	    if(node.getChildCount() == 1){
                sb.append(toJava(node.getChild(0)));
            } else if(node.getChildCount()==3){
                sb.append("(");
                sb.append(toJava(node.getChild(0)));
                // The conditional is emitted inside surrounding parentheses, so inside a larger
                // expression it keeps the tree's grouping.
                sb.append("?");
                sb.append(toJava(node.getChild(1)));
                sb.append(":");
                sb.append(toJava(node.getChild(2)));
                sb.append(")");
            }
	    else {

                throw new IllegalStateException("Improper expression tree");
            }
	    return sb.toString();
	} else if(nodetext.equals("||")){
	    // OR and AND stay as Java infix operators, wrapped in parentheses so that nesting keeps
	    // the tree's grouping. For example, && over (|| a b) and c gives ((a || b) && c).
	    sb.append("(" + toJava(node.getChild(0)));
	    sb.append(" || ");
	    sb.append(toJava(node.getChild(1)) + ")");
	    return sb.toString();
	} else if(nodetext.equals("&&")){
	    sb.append("(" + toJava(node.getChild(0)));
	    sb.append(" && ");
	    sb.append(toJava(node.getChild(1)) + ")");
	    return sb.toString();
	} else if(nodetext.equals("|") || nodetext.equals("&") ||
		nodetext.equals("^")){
	    // Bitwise binary operators are rejected here rather than mapped to any Operators call.
	    throw new IllegalStateException("bitwise operators are not supported");
	} else if(nodetext.equals("==")){
            // Comparison, shift and arithmetic nodes become two-argument Operators calls instead
            // of Java operators. For example, + over a and (* b c) emits
            // Operators.add(a,Operators.mult(b,c)).
            sb.append("Operators.equalTo(");
            sb.append(toJava(node.getChild(0)));
            sb.append(",");
            sb.append(toJava(node.getChild(1)));
            sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals("!=")){
            sb.append("Operators.ne(");
            sb.append(toJava(node.getChild(0)));
            sb.append(",");
            sb.append(toJava(node.getChild(1)));
            sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals("<")){
	    sb.append("Operators.lt(");
	    sb.append(toJava(node.getChild(0)));
	    sb.append(",");
	    sb.append(toJava(node.getChild(1)));
	    sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals(">")){
	    sb.append("Operators.gt(");
	    sb.append(toJava(node.getChild(0)));
	    sb.append(",");
	    sb.append(toJava(node.getChild(1)));
	    sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals("<=")){
	    sb.append("Operators.le(");
	    sb.append(toJava(node.getChild(0)));
	    sb.append(",");
	    sb.append(toJava(node.getChild(1)));
	    sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals(">=")){
	    sb.append("Operators.ge(");
	    sb.append(toJava(node.getChild(0)));
	    sb.append(",");
	    sb.append(toJava(node.getChild(1)));
	    sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals("<<")){
            sb.append("Operators.sl(");
            sb.append(toJava(node.getChild(0)));
            sb.append(",");
            sb.append(toJava(node.getChild(1)));
            sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals(">>")){
            sb.append("Operators.sr(");
	    sb.append(toJava(node.getChild(0)));
            sb.append(",");
            sb.append(toJava(node.getChild(1)));
            sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals("+")){
            sb.append("Operators.add(");
            sb.append(toJava(node.getChild(0)));
            sb.append(",");
            sb.append(toJava(node.getChild(1)));
            sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals("-")){
            sb.append("Operators.sub(");
            sb.append(toJava(node.getChild(0)));
            sb.append(",");
            sb.append(toJava(node.getChild(1)));
            sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals("*")){
            sb.append("Operators.mult(");
            sb.append(toJava(node.getChild(0)));
            sb.append(",");
            sb.append(toJava(node.getChild(1)));
            sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals("/")){
            sb.append("Operators.div(");
            sb.append(toJava(node.getChild(0)));
            sb.append(",");
            sb.append(toJava(node.getChild(1)));
            sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals("%")){
            sb.append("Operators.mod(");
            sb.append(toJava(node.getChild(0)));
            sb.append(",");
            sb.append(toJava(node.getChild(1)));
            sb.append(")");
	    return sb.toString();
	} else if (nodetext.equals("UNARY_OP")){
	    // A UNARY_OP node wraps one operator node whose own first child is the operand, so the
	    // operand sits two levels down. For example, UNARY_OP(-(x)) yields Operators.negate(x).
	    if(node.getChild(0).getText().equals("-")){
	        sb.append("Operators.negate(");
		sb.append(toJava(node.getChild(0).getChild(0)));
		sb.append(")");
	    } else if(node.getChild(0).getText().equals("+")){
	        sb.append("Operators.plus(");
		sb.append(toJava(node.getChild(0).getChild(0)));
		sb.append(")");
	    } else if(node.getChild(0).getText().equals("!")){
	        sb.append("Operators.not(");
		sb.append(toJava(node.getChild(0).getChild(0)));
		sb.append(")");
	    } else if(node.getChild(0).getText().equals("~")){
	        sb.append("Operators.compliment(");
		sb.append(toJava(node.getChild(0).getChild(0)));
		sb.append(")");
	    } else {
	        throw new IllegalStateException("Improper expression tree");
	    }
	    return sb.toString();
	} else if (nodetext.equals("STR") || nodetext.equals("NO") || nodetext.equals("BOOL")){
	    // Literal nodes hold their token text in a single child, which is copied verbatim. Any
	    // quotes of a string literal must already be part of that token text.
	    sb.append(node.getChild(0).getText());
	    return sb.toString();
	} else if(nodetext.equals("IDF")){
	    final String id = node.getChild(0).getText();
	    final CommonTree selectorNode = TreeUtils.
                    getFirstChildByName((CommonTree) node, "SELECTOR");
	    // An identifier without a SELECTOR is emitted as its bare name.
	    if(selectorNode == null){
		sb.append(id);
		return sb.toString();
	    } else{
		// The selector's first child names a function resolved through FunctionNameMapper, which
		// throws on unknown names, and the identifier becomes the first argument. For example, x
		// with selector cells and one argument e gives Operators.cells(x,e).
		final String fnName = FunctionNameMapper.
                        getCorrespondingFor(selectorNode.getChild(0).getText());
                sb.append(fnName+"(");
		sb.append(id);
		// Extra arguments exist only when the selector has a second child, whose EXPRESSION
		// children are collected. Otherwise the call takes the identifier alone.
		final List<CommonTree> expressionNodes = (selectorNode.getChildCount() > 1 ?
                        TreeUtils.getAllChildrenbyName((CommonTree) selectorNode.getChild(1), "EXPRESSION"): (
                                new ArrayList<CommonTree>()));

		for(final String e: getExpressionsFor(expressionNodes)) {
		    sb.append(","+e);
		}
                sb.append(")");
                return sb.toString();
            }
        } else if (nodetext.equals("KEYWD")){
            final String key = node.getChild(0).getText();
            final CommonTree selectorNode = TreeUtils
                    .getFirstChildByName((CommonTree) node, "SELECTOR");
	    // Keywords are first rewritten by KeywordMapper into an access on the macro variable, so
	    // words becomes macro.getWords(). A selector then wraps that access just as it wraps
	    // identifiers.
	    final String keyword = KeywordMapper.getCorrespondingFor(key);
	    if(selectorNode == null){
		sb.append(keyword);
		return sb.toString();
	    } else {
		final String fnName = FunctionNameMapper
                        .getCorrespondingFor(selectorNode.getChild(0).getText());
                 sb.append(fnName +"(");
		sb.append(keyword);
		final List<CommonTree> expressionNodes = (selectorNode.getChildCount() > 1 ?
                        TreeUtils
                                .getAllChildrenbyName((CommonTree) selectorNode.getChild(1),
                                        "EXPRESSION") : new ArrayList<CommonTree>());
		for(final String e: getExpressionsFor(expressionNodes)){
		    sb.append("," + e);
		}
		sb.append(")");
		return sb.toString();
	    }
	} else {
	    // Any label not handled above means the tree does not match the expected grammar.
	    throw new IllegalStateException("Improper expression tree");
	}
    }

    /**
     * Emits each subtree by building a fresh Expression, so every node passed in must be labelled
     * EXPRESSION or the constructor throws. The output order follows the input list.
     */
    public static List<String> getExpressionsFor(final List<CommonTree> expressionNodes){
	final List<String> ret = new ArrayList<String> ();
	for(final CommonTree  node:expressionNodes) {
	    final Expression e = new Expression(node);
	    ret.add(e.emitJava());
	}
	return ret;
    }

}
