/*
 * Node labels of the filter parse tree, which FilterTreeWalker uses to find and classify filters,
 * names, statements and assertions.
 */
package com.lorravik.estimator.postfilter.antlr;

public class FilterTreeConstants {
    public static final String ALGOFILTER = "ALGOFILTER";
    public static final String ALGO_NAME = "ALGO_NAME";
    public static final String VAR_DEF = "VAR_DEF";
    public static final String IF = "IF";
    public static final String SCOPE = "SCOPE";
    public static final String STATEMENTS = "STATEMENTS";
    public static final String ASSERTION = "ASSERTION";
    public static final String TERNARY = "TERNARY";
    public static final String UNARY_OP = "UNARY_OP";
}
