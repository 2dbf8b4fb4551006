/*
 * Builds one named SystemVerilog concurrent assertion as a VNode of type Assert; the fluent
 * setters fill in the condition, clock trigger, disable condition and fail action, and PreString
 * assembles them into a single statement.
 */
package com.lorravik.ipgen.verilog.base;

public class AssertNode extends VNode {

    private Conditions.Condition condition = null;
    private Variable<?> trigger = null;
    private BaseVerilogNode failStatement = null;
    private Conditions.Condition disable = null;
    private final StringBuilder name;

    public AssertNode(StringBuilder name) {
        super(VNType.Assert, false);
        this.name = name;
    }

    /**
     * Order is name, optional @(posedge trigger), optional disable iff, then the condition. With a
     * fail statement, the text continues on a new indented line as else plus that statement, and
     * no semicolon is added; without one, it ends with a semicolon. An unset condition prints as
     * null.
     */
    @Override
    protected StringBuilder PreString() {
        StringBuilder ret = new StringBuilder(name).append(": assert property(");
        if (trigger != null) {
            ret.append("@(posedge ").append(trigger).append(") ");
        }
        if (disable != null) {
            ret.append("disable iff (").append(disable.getCondition()).append(") ");
        }
        ret.append(condition).append(")");
        if (failStatement != null) {
            ret.append("\n\t").append("else ").append(failStatement);
        } else {
            ret.append(";");
        }
        return ret;
    }

    @Override
    protected StringBuilder PostString() {
        return new StringBuilder("");
    }

    public AssertNode setCondition(Conditions.Condition condition) {
        this.condition = condition;
        return this;
    }

    public AssertNode setTrigger(Variable<?> trigger) {
        this.trigger = trigger;
        return this;
    }

    public AssertNode setFailStatement(BaseVerilogNode failStatement) {
        this.failStatement = failStatement;
        return this;
    }

    public AssertNode setDisable(Conditions.Condition disable) {
        this.disable = disable;
        return this;
    }
}
