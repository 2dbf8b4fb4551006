/*
 * Emits a braced scope at its own indent level, with each added statement emitting its own Java
 * between the braces, in the order it was added.
 */
package com.lorravik.estimator.postfilter.constructs;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A scope: its statements, in order, inside braces. The statements carry their own (deeper)
 * indent.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CompundStatement extends Statement {
    private final List<Statement> statements = new ArrayList<Statement>();

    public CompundStatement(int level) {
	super(level);
    }

    public void addStatement(final Statement statement) {
	statements.add(statement);
    }

    @Override
    public String emitJava() {
	StringBuilder sb = new StringBuilder();
	sb.append(tab(getLevel()) + "{\n");
	// Children are not re-indented here, so each must be built with a deeper level to show as
	// nested. An empty scope emits just the two brace lines.
	for (Statement st : statements) {
	    sb.append(st.emitJava());
	}
	sb.append(tab(getLevel()) + "}\n");
	return sb.toString();
    }
}
