/*
 * Emits an if statement, with an optional else branch, as Java source text indented to its nesting
 * level. The condition comes from an Expression, and each branch comes from a nested Statement
 * that adds its own indentation.
 */
package com.lorravik.estimator.postfilter.constructs;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ConditionStatement extends Statement {
    private final Expression expression;
    private final Statement trueStatement;
    private final Statement falseStatement;

    public ConditionStatement(
	    Expression expression,
	    Statement trueStatement,
	    Statement falseStatement,
	    int level) {
	super(level);
	this.expression = expression;
	this.trueStatement = trueStatement;
	this.falseStatement = falseStatement;
    }

    @Override
    public String emitJava() {
	StringBuilder sb = new StringBuilder();
	// At level 1 with an else, this produces "\tif (cond){\n", then the true body, then "\t}else
	// {\n", the false body and "\t}\n".
	sb.append(tab(getLevel()) + "if (");
	sb.append(expression.emitJava());
	sb.append("){\n");
	sb.append(trueStatement.emitJava());
	sb.append(tab(getLevel()) + "}");
	// A null falseStatement means there is no else. containsElse applies the same test, and
	// MacroFilter uses it.
	if (falseStatement != null) {
	    sb.append("else {\n");
	    sb.append(falseStatement.emitJava());
	    sb.append(tab(getLevel()) + "}");
	}
	sb.append("\n");
	return sb.toString();

    }

    public boolean containsElse() {
	return (falseStatement != null);
    }

}
