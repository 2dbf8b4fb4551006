package com.lorravik.estimator.postfilter.constructs;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The verdict of a filter: the macro is valid when the expression holds. Emitted as a return, so
 * it ends the statements of its block.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Assertion extends Statement {
    private final Expression expression;

    public Assertion(Expression expression, int level) {
	super(level);
	this.expression = expression;
    }

    @Override
    public String emitJava() {
	// Indents to this statement's level and ends with a newline, so it can be appended directly
	// inside an emitted block.
	return tab(getLevel()) + "return " + expression.emitJava() + ";\n";
    }
}
