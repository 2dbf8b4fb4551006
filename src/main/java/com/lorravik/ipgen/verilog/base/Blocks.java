/*
 * Wraps text in begin/end style block nodes: each block is a VNode of type Block whose PreString
 * is the opening text and whose PostString is the closing text.
 */
package com.lorravik.ipgen.verilog.base;

public class Blocks {

    private static class AbstractBlock extends VNode {

        private final StringBuilder startText;
        private final StringBuilder endText;

        /**
         * Appends " begin" to the caller's builder in place and closes with end; for example,
         * AlwaysComb opens with always @(*) begin.
         */
        public AbstractBlock(StringBuilder text) {
            this(text.append(" begin"), new StringBuilder("end"));
        }

        public AbstractBlock(StringBuilder startText, StringBuilder endtext) {
            super(VNType.Block, false);
            this.startText = startText;
            this.endText = endtext;
        }

        @Override
        protected StringBuilder PreString() {
            return startText;
        }

        @Override
        protected StringBuilder PostString() {
            return endText;
        }
    }

    public static class AlwaysComb extends AbstractBlock {

        public AlwaysComb() {
            super(new StringBuilder("always @(*)"));
        }
    }

    public static class AlwaysAtPosedge extends AbstractBlock {

        public AlwaysAtPosedge(Wire w) {
            // The opening text uses the wire's string form, e.g. always @(posedge clk) begin for a
            // wire that prints as clk.
            super(new StringBuilder("always @(posedge ").append(w).append(")"));
        }
    }

    public static class While extends AbstractBlock {

        public While(Conditions.Condition cond) {
            super(new StringBuilder("while(").append(cond).append(")"));
        }
    }

}
