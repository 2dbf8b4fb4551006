/*
 * Emits one algorithm-specific block of the generated validator: an if that compares
 * macro.getActualAlgo() with algoName and contains the emitted statements in list order. The
 * header and closing brace use this filter's level, while nested statements indent by their own
 * levels.
 */
package com.lorravik.estimator.postfilter.constructs;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;

@Data
public class MacroFilter implements Emittable {
    private final int level;
    private String algoName;
    private List<Statement> statements;

    @Override
    public String emitJava(){
	StringBuilder sb = new StringBuilder();
	sb.append(Statement.tab(getLevel())+ "// ALGO "+algoName+"\n");
	sb.append(Statement.tab(getLevel())+"if(macro.getActualAlgo().equals(\"");
	sb.append(algoName+"\")){\n");
	for(Statement st: statements) {
	    sb.append(st.emitJava());
	}
	// The return true sits inside the block, one tab deeper than its header.
	if(emitLastStatement()) {
	    sb.append(Statement.tab(getLevel()+1)+"return true;\n");
	}
	sb.append(Statement.tab(getLevel())+"}\n");
	return sb.toString();
    }

    public void addStatement(final Statement statement) {
	statements.add(statement);
    }

    // A trailing "return true;" is needed when the last statement is an if without else
    private boolean emitLastStatement() {
	// An empty list, or a last statement that is not a ConditionStatement, adds nothing.
	if(statements.size() >= 1) {
	    final Statement s = statements.get(statements.size()-1);
	    if (s instanceof ConditionStatement) {
		final ConditionStatement c = (ConditionStatement) s;
		return (!c.containsElse());
	    }
	}
	return false;
    }

    @ConstructorProperties({"level"})
    public MacroFilter(int level) {
	this.level = level;
    }
}
