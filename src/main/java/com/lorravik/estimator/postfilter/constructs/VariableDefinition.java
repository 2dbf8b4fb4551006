package com.lorravik.estimator.postfilter.constructs;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A local variable of a filter-language type, initialised from an expression.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VariableDefinition extends Statement {
    private final String type;
    private final String name;
    private final Expression expression;

    public VariableDefinition(String type, String name, Expression expression, int level) {
	super(level);
	this.type = type;
	this.name = name;
	this.expression = expression;
    }

    /**
     * The type is emitted as its Java name.
     */
    @Override
    public String emitJava() {
	// One indented declaration line: the filter-language type goes through TypeMapper, and the
	// initialiser is the expression's Java text, which must not carry its own semicolon.
	return tab(getLevel()) + TypeMapper.getCorrespondingFor(type) + " " + name + " = " + expression.emitJava() + ";\n";
    }
}
