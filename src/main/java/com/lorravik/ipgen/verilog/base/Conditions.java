/*
 * Builds SystemVerilog conditions, sequences and property expressions as small objects returned by
 * static factory methods. Every Condition renders lazily through getCondition, and toString
 * returns that text, so conditions nest by passing one as an operand of another. Operands are any
 * objects and are rendered with their own toString. Binary, unary and group shapes differ only in
 * the operator string and in how operands are joined, and Range supplies the bracket text used by
 * repetition, delay windows and bit selects.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.EmitUtils;

import java.beans.ConstructorProperties;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class Conditions {

    public static abstract class Condition {

        public abstract StringBuilder getCondition();

        @Override
        public String toString() {
            return getCondition().toString();
        }
        
        /**
         * Builds an Ops.Conditional from this condition and the two variables, returned as a Wire.
         */
        public Wire then(Variable<?> t, Variable<?>f) {
            return new Ops.Conditional(this, t, f);
        }
    }

    private static class ObjCondition extends Condition {

        private final Object obj;

        /**
         * The text is just the object passed through EmitUtils.Paran.
         */
        @Override
        public StringBuilder getCondition() {
            return EmitUtils.Paran(obj);
        }

        @ConstructorProperties({"obj"})
        public ObjCondition(Object obj) {
            this.obj = obj;
        }
    }

    public static Condition IfTrue(Object obj) {
        return new ObjCondition(obj);
    }

    private static abstract class BinaryCondition extends Condition {

        private final Object lhs;
        private final Object rhs;
        private final Object operator;

        /**
         * Emits lhs, operator and rhs in that order and passes the result to EmitUtils.Paran. The
         * operators carry their own spaces, so LT(a, b) gives a < b before that step.
         */
        @Override
        public StringBuilder getCondition() {
            return EmitUtils.Paran(new StringBuilder()
                                   .append(lhs)
                                   .append(operator)
                                   .append(rhs));
        }

        @ConstructorProperties({"lhs", "rhs", "operator"})
        public BinaryCondition(Object lhs, Object rhs, Object operator) {
            this.lhs = lhs;
            this.rhs = rhs;
            this.operator = operator;
        }
    }

    private static abstract class UnaryCondition extends Condition {

        private final Object operator;
        private final Object obj;

        /**
         * The operator comes first with no added space, e.g. NOT(x) gives !x before
         * EmitUtils.Paran.
         */
        @Override
        public StringBuilder getCondition() {
            return EmitUtils.Paran(new StringBuilder()
                                   .append(operator)
                                   .append(obj));
        }

        @ConstructorProperties({"operator", "obj"})
        public UnaryCondition(Object operator, Object obj) {
            this.operator = operator;
            this.obj = obj;
        }
    }

    private static abstract class GroupCondition extends Condition {

        private final Object[] objs;
        private final Object operator;

        public GroupCondition(Object operator, Object[] objs) {
            this.objs = objs;
            this.operator = operator;
        }

        /**
         * Joins all objects with the operator via EmitUtils.insertDelim, and passes the result to
         * EmitUtils.Paran only when there are two or more. So AND(x) yields plain x, while AND(x,
         * y) joins to x && y first.
         */
        @Override
        public StringBuilder getCondition() {
            StringBuilder ret = EmitUtils.insertDelim(operator.toString(), objs);
            if (objs.length > 1) {
                return EmitUtils.Paran(ret);
            } else {
                return ret;
            }
        }
    }

    public static Condition LT(Object lhs, Object rhs) {
        return new LT(lhs, rhs);
    }

    private static class LT extends BinaryCondition {

        public LT(Object lhs, Object rhs) {
            super(lhs, rhs, " < ");
        }

    }

    public static Condition LTE(Object lhs, Object rhs) {
        return new LTE(lhs, rhs);
    }

    private static class LTE extends BinaryCondition {

        public LTE(Object lhs, Object rhs) {
            super(lhs, rhs, " <= ");
        }
    }

    public static Condition GT(Object lhs, Object rhs) {
        return new GT(lhs, rhs);
    }

    private static class GT extends BinaryCondition {

        public GT(Object lhs, Object rhs) {
            super(lhs, rhs, " > ");
        }
    }

    public static Condition GTE(Object lhs, Object rhs) {
        return new GTE(lhs, rhs);
    }

    private static class GTE extends BinaryCondition {

        public GTE(Object lhs, Object rhs) {
            super(lhs, rhs, " >= ");
        }

    }

    public static Condition EQ(Object lhs, Object rhs) {
        return new EQ(lhs, rhs);
    }

    private static class EQ extends BinaryCondition {

        public EQ(Object lhs, Object rhs) {
            super(lhs, rhs, " == ");
        }
    }

    public static Condition CaseEQ(Object lhs, Object rhs) {
        return new CaseEQ(lhs, rhs);
    }

    private static class CaseEQ extends BinaryCondition {

        public CaseEQ(Object lhs, Object rhs) {
            super(lhs, rhs, " === ");
        }
    }

    public static Condition NQ(Object lhs, Object rhs) {
        return new NQ(lhs, rhs);
    }

    private static class NQ extends BinaryCondition {

        public NQ(Object lhs, Object rhs) {
            super(lhs, rhs, " != ");
        }
    }

    public static Condition CaseNQ(Object lhs, Object rhs) {
        return new CaseNQ(lhs, rhs);
    }

    private static class CaseNQ extends BinaryCondition {

        public CaseNQ(Object lhs, Object rhs) {
            super(lhs, rhs, " !== ");
        }
    }

    public static Condition OR(Object... rhs) {
        return new OR(rhs);
    }

    private static class OR extends GroupCondition {

        public OR(Object[] objects) {
            super(" || ", objects);
        }

    }

    public static Condition XOR(Object... rhs) {
        return new XOR(rhs);
    }

    private static class XOR extends GroupCondition {

        public XOR(Object[] objects) {
            super(" ^ ", objects);
        }
    }
    
    public static Condition AND(Object... rhs) {
        return new AND(rhs);
    }

    private static class AND extends GroupCondition {

        public AND(Object[] objects) {
            super(" && ", objects);
        }

    }

    public static Condition NOT(Object rhs) {
        return new NOT(rhs);
    }

    private static class NOT extends UnaryCondition {

        public NOT(Object rhs) {
            super("!", rhs);
        }
    }

    /**
     * Plain implication written as !lhs || rhs; lhs is wrapped in NOT, so it renders as a nested
     * condition.
     */
    public static Condition Implies(Object lhs, Object rhs) {
        return new Implies(lhs, rhs, false);
    }

    /**
     * Same shape, but joined by or, the sequence operator, instead of ||.
     */
    public static Condition ImpliesSeq(Object lhs, Object rhs) {
        return new Implies(lhs, rhs, true);
    }
    
    /**
     * Overlapping implication: lhs |-> rhs, with no negation.
     */
    public static Condition ImpliesArrow(Object lhs, Object rhs) {
        return new ImpliesArrow(lhs, rhs);
    }

    /**
     * seqOr picks between the sequence or and the logical ||; the left side is always negated.
     */
    private static class Implies extends BinaryCondition {

        public Implies(Object lhs, Object rhs, boolean seqOr) {
            super(Conditions.NOT(lhs), rhs, seqOr? " or ":" || ");
        }
    }
    
    private static class ImpliesArrow extends BinaryCondition {

        public ImpliesArrow(Object lhs, Object rhs) {
            super(lhs, rhs, " |-> ");
        }
    }

    public static SEQ SEQ() {
        return new SEQ();
    }

    /**
     * Collects conditions in insertion order; getCondition writes each one followed by a single
     * space, so parts a and b give "a b " and an empty SEQ gives an empty string.
     */
    public static class SEQ extends Condition {

        List<Condition> conds = new LinkedList<>();

        public SEQ add(Condition cond) {
            conds.add(cond);
            return this;
        }

        @Override
        public StringBuilder getCondition() {
            StringBuilder ret = new StringBuilder();
            for (Condition c : conds) {
                ret.append(c).append(" ");
            }
            return ret;
        }
    }

    public static Condition RepeatSeq(Object cond, Range range) {
        return new RepeatSeq(cond, range);
    }

    /**
     * Consecutive repetition: RepeatSeq(x, range(1, 3)) renders (x [*1:3]).
     */
    public static class RepeatSeq extends Condition {

        private final Object obj;
        private final Range range;

        @Override
        public StringBuilder getCondition() {
            return new StringBuilder().append("(").append(obj).append(" [*" + range + "]").append(")");
        }

        @ConstructorProperties({"obj", "range"})
        public RepeatSeq(Object cond, Range range) {
            this.obj = cond;
            this.range = range;
        }
    }

    public static Condition AddressBit(Object obj, Range range) {
        return new AddressBit(obj, range);
    }

    /**
     * Bit or part select: AddressBit(addr, range(3, 0)) renders addr[3:0], with no further
     * wrapping.
     */
    public static class AddressBit extends Condition {

        private final Object obj;
        private final Range range;

        @Override
        public StringBuilder getCondition() {
            return new StringBuilder().append(obj).append("[" + range + "]");
        }

        @ConstructorProperties({"obj", "range"})
        public AddressBit(Object cond, Range range) {
            this.obj = cond;
            this.range = range;
        }
    }

    /**
     * Single index; Range prints it alone, e.g. range(5) gives 5.
     */
    public static Range range(int i) {
        return new Range(i, i);
    }

    public static Range range(int start, int end) {
        return new Range(start, end);
    }

    /**
     * Bracket contents for selects and repetition counts. The start is printed alone when both
     * ends are equal; otherwise the text is start:end, with a negative end printed as $ for an
     * open bound, e.g. range(1, -1) gives 1:$.
     */
    private static class Range {

        private final Integer start;
        private final Integer end;

        @Override
        public String toString() {
            // Objects.equals compares the Integer values, so equal bounds are detected even
            // outside the small-integer cache.
            if (Objects.equals(start, end)) {
                return start.toString();
            } else {
                String ret = start + ":";
                if (end < 0) {
                    ret += "$";
                } else {
                    ret += end;
                }
                return ret;
            }
        }

        @ConstructorProperties({"start", "end"})
        public Range(Integer start, Integer end) {
            this.start = start;
            this.end = end;
        }
    }

    public static Condition RangeSeq(Range range, Object obj) {
        return new RangeSeq(range, obj);
    }

    /**
     * Delay window: RangeSeq(range(1, 3), x) gives ##[1:3] x before EmitUtils.Paran.
     */
    private static class RangeSeq extends UnaryCondition {

        public RangeSeq(Range range, Object obj) {
            super("##[" + range + "] ", obj);
        }
    }

    public static Condition DelaySeq(int delay, Object obj) {
        return new DelaySeq(delay, obj);
    }

    /**
     * Fixed delay: DelaySeq(2, x) gives ##2 x before EmitUtils.Paran.
     */
    private static class DelaySeq extends UnaryCondition {

        public DelaySeq(int delay, Object obj) {
            super("##" + delay + " ", obj);
        }
    }

    public static Condition Past(Object obj, int cycles) {
        return new Past(obj, cycles);
    }

    private static class Past extends Condition {

        private final Object obj;
        private final int cycles;

        public Past(Object obj, int cycles) {
            this.obj = obj;
            this.cycles = cycles;
        }

        /**
         * Positive cycles give text such as $past(x, 2); zero or negative cycles return the
         * operand's own text with no $past.
         */
        @Override
        public StringBuilder getCondition() {
            if (cycles > 0) {
                return new StringBuilder("$past(").append(obj).append(", ").append(cycles).append(")");
            } else {
                return new StringBuilder().append(obj);
            }
        }

    }

}
