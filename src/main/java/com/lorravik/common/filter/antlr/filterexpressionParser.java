/*
 * Recursive-descent parser for filter expressions that builds an operator tree from the token
 * stream. line calls expr, expr joins landexp results with LOR, landexp joins rexp results with
 * LAND, and rexp reads either one comparison or a parenthesised expr, so AND binds tighter than
 * OR. Each binary operator becomes the root of the tree built so far, giving left-associative
 * two-child nodes: for a AND b OR c the root is LOR, with LAND(a, b) on its left and c on its
 * right. On success each rule records its start and stop tokens; on a recognition error it
 * reports, resynchronises and returns an error node.
 */
package com.lorravik.common.filter.antlr;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.TreeAdaptor;

public class filterexpressionParser extends Parser {
    /**
     * The array is indexed by token type, so the token type constants below match these positions;
     * for example, 18 and 19 are the parentheses.
     */
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "BOOLEAN", "CNULL", "ESC_SEQ", 
        "EXPONENT", "FLOAT", "HEX_DIGIT", "ID", "INT", "LAND", "LOR", "NEWLINE", 
        "ROPERATOR", "STRING", "WS", "'('", "')'"
    };
    public static final int EOF=-1;
    /**
     * These are the token types of the literal parentheses, which rexp uses directly as 18 and 19.
     */
    public static final int T__18=18;
    public static final int T__19=19;
    public static final int BOOLEAN=4;
    public static final int CNULL=5;
    public static final int ESC_SEQ=6;
    public static final int EXPONENT=7;
    public static final int FLOAT=8;
    public static final int HEX_DIGIT=9;
    public static final int ID=10;
    public static final int INT=11;
    public static final int LAND=12;
    public static final int LOR=13;
    public static final int NEWLINE=14;
    public static final int ROPERATOR=15;
    public static final int STRING=16;
    public static final int WS=17;

    /**
     * No delegate grammars are combined into this parser.
     */
    public Parser[] getDelegates() {
        return new Parser[] {};
    }

    public filterexpressionParser(TokenStream input) {
        // A fresh shared state holds the follow stack and error-recovery flags for this parser.
        this(input, new RecognizerSharedState());
    }
    public filterexpressionParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
         
    }

/**
 * Every rule casts the nodes this adaptor creates to CommonTree, so a replacement set through
 * setTreeAdaptor must create CommonTree nodes.
 */
protected TreeAdaptor adaptor = new CommonTreeAdaptor();

public void setTreeAdaptor(TreeAdaptor adaptor) {
    this.adaptor = adaptor;
}
public TreeAdaptor getTreeAdaptor() {
    return adaptor;
}
    public String[] getTokenNames() { return filterexpressionParser.tokenNames; }
    public String getGrammarFileName() { return "C:\\Users\\user\\M1\\trunk\\memoverse\\estimator\\src\\com\\lorravik\\estimator\\filter\\antlr\\filterexpression.g"; }


    /**
     * Result of line: the tree field is filled by line and read through getTree.
     */
    public static class line_return extends ParserRuleReturnScope {
        CommonTree tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "line"
    // line : expr ;
    public final filterexpressionParser.line_return line() throws RecognitionException {
        filterexpressionParser.line_return retval = new filterexpressionParser.line_return();
        // start is the first token the rule will see, and stop, set after parsing, is the last one
        // consumed. setTokenBoundaries stores both on the tree.
        retval.start = input.LT(1);

        CommonTree root_0 = null;

        filterexpressionParser.expr_return expr1 = null;



        try {
            {
            // A nil root collects the children. rulePostProcessing collapses a nil root with one
            // child into that child, so line returns expr's tree itself.
            root_0 = (CommonTree)adaptor.nil();


            // The follow set is pushed before the sub-rule for error recovery and popped by
            // decrementing _fsp after it returns.
            pushFollow(FOLLOW_expr_in_line42);
            // Only expr is matched, so parsing stops after the first complete expression and any
            // tokens after it stay in the stream.
            expr1=expr();

            state._fsp--;

            adaptor.addChild(root_0, expr1.getTree());

            }

            retval.stop = input.LT(-1);

            retval.tree = (CommonTree)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re) {
            // On a syntax error the rule reports it, skips tokens to resynchronise, and returns an
            // error node covering the tokens seen instead of throwing.
            reportError(re);
            recover(input,re);
    	retval.tree = (CommonTree)adaptor.errorNode(input, retval.start, input.LT(-1), re);

        }

        return retval;
    }

    public static class expr_return extends ParserRuleReturnScope {
        CommonTree tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "expr"
    // expr : landexp ( LOR ^ landexp )* ;
    public final filterexpressionParser.expr_return expr() throws RecognitionException {
        filterexpressionParser.expr_return retval = new filterexpressionParser.expr_return();
        retval.start = input.LT(1);

        CommonTree root_0 = null;

        Token LOR3=null;
        filterexpressionParser.landexp_return landexp2 = null;

        filterexpressionParser.landexp_return landexp4 = null;


        CommonTree LOR3_tree=null;

        try {
            {
            root_0 = (CommonTree)adaptor.nil();


            pushFollow(FOLLOW_landexp_in_expr54);
            landexp2=landexp();

            state._fsp--;

            // The first landexp is added as a child of the nil root; it becomes the left operand
            // if an LOR follows.
            adaptor.addChild(root_0, landexp2.getTree());
            // ( LOR ^ landexp )*
            loop1:
            do {
                // Alternative 2 means leaving the loop; only an LOR lookahead selects another
                // round.
                int alt1=2;
                int LA1_0 = input.LA(1);

                if ( (LA1_0==LOR) ) {
                    alt1=1;
                }


                switch (alt1) {
            	case 1 :
            	    // LOR ^ landexp
            	    {
            	    LOR3=(Token)match(input,LOR,FOLLOW_LOR_in_expr57); 
            	    LOR3_tree = (CommonTree)adaptor.create(LOR3);
            	    // becomeRoot makes the LOR node the new root, with the tree built so far as
            	    // its first child. For a OR b OR c the result is LOR(LOR(a, b), c).
            	    root_0 = (CommonTree)adaptor.becomeRoot(LOR3_tree, root_0);


            	    pushFollow(FOLLOW_landexp_in_expr60);
            	    landexp4=landexp();

            	    state._fsp--;

            	    // The following landexp becomes the second child, which keeps every LOR node
            	    // at two children.
            	    adaptor.addChild(root_0, landexp4.getTree());

            	    }
            	    break;

            	default :
            	    break loop1;
                }
            } while (true);


            }

            retval.stop = input.LT(-1);

            // For expr, root_0 is either the nil root holding one landexp, which collapses to that
            // landexp, or the topmost LOR node.
            retval.tree = (CommonTree)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
    	retval.tree = (CommonTree)adaptor.errorNode(input, retval.start, input.LT(-1), re);

        }

        return retval;
    }

    public static class landexp_return extends ParserRuleReturnScope {
        CommonTree tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "landexp"
    // landexp : rexp ( LAND ^ rexp )* ;
    public final filterexpressionParser.landexp_return landexp() throws RecognitionException {
        filterexpressionParser.landexp_return retval = new filterexpressionParser.landexp_return();
        retval.start = input.LT(1);

        CommonTree root_0 = null;

        Token LAND6=null;
        filterexpressionParser.rexp_return rexp5 = null;

        filterexpressionParser.rexp_return rexp7 = null;


        CommonTree LAND6_tree=null;

        try {
            {
            // landexp mirrors expr with LAND and rexp, so a AND b nests inside any surrounding LOR
            // as one operand.
            root_0 = (CommonTree)adaptor.nil();


            pushFollow(FOLLOW_rexp_in_landexp73);
            rexp5=rexp();

            state._fsp--;

            adaptor.addChild(root_0, rexp5.getTree());
            // ( LAND ^ rexp )*
            loop2:
            do {
                int alt2=2;
                int LA2_0 = input.LA(1);

                if ( (LA2_0==LAND) ) {
                    alt2=1;
                }


                switch (alt2) {
            	case 1 :
            	    // LAND ^ rexp
            	    {
            	    LAND6=(Token)match(input,LAND,FOLLOW_LAND_in_landexp76); 
            	    LAND6_tree = (CommonTree)adaptor.create(LAND6);
            	    // This is the same root swap as in expr: a AND b AND c becomes LAND(LAND(a,
            	    // b), c).
            	    root_0 = (CommonTree)adaptor.becomeRoot(LAND6_tree, root_0);


            	    pushFollow(FOLLOW_rexp_in_landexp79);
            	    rexp7=rexp();

            	    state._fsp--;

            	    adaptor.addChild(root_0, rexp7.getTree());

            	    }
            	    break;

            	default :
            	    break loop2;
                }
            } while (true);


            }

            retval.stop = input.LT(-1);

            retval.tree = (CommonTree)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
    	retval.tree = (CommonTree)adaptor.errorNode(input, retval.start, input.LT(-1), re);

        }

        return retval;
    }

    public static class rexp_return extends ParserRuleReturnScope {
        CommonTree tree;
        public Object getTree() { return tree; }
    };

    // $ANTLR start "rexp"
    // rexp : ( ID ROPERATOR ^ ( BOOLEAN | INT | STRING | CNULL | FLOAT ) | '(' expr ')' );
    public final filterexpressionParser.rexp_return rexp() throws RecognitionException {
        filterexpressionParser.rexp_return retval = new filterexpressionParser.rexp_return();
        retval.start = input.LT(1);

        CommonTree root_0 = null;

        Token ID8=null;
        Token ROPERATOR9=null;
        Token set10=null;
        Token char_literal11=null;
        Token char_literal13=null;
        filterexpressionParser.expr_return expr12 = null;


        CommonTree ID8_tree=null;
        CommonTree ROPERATOR9_tree=null;
        CommonTree set10_tree=null;
        CommonTree char_literal11_tree=null;
        CommonTree char_literal13_tree=null;

        try {
            // One token of lookahead picks the alternative. ID starts a comparison, token 18
            // starts a parenthesised group, and anything else throws NoViableAltException, which
            // the catch below turns into an error node.
            int alt3=2;
            int LA3_0 = input.LA(1);

            if ( (LA3_0==ID) ) {
                alt3=1;
            }
            else if ( (LA3_0==18) ) {
                alt3=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 3, 0, input);

                throw nvae;
            }
            switch (alt3) {
                case 1 :
                    // ID ROPERATOR ^ ( BOOLEAN | INT | STRING | CNULL | FLOAT )
                    {
                    root_0 = (CommonTree)adaptor.nil();


                    ID8=(Token)match(input,ID,FOLLOW_ID_in_rexp93); 
                    ID8_tree = (CommonTree)adaptor.create(ID8);
                    // The identifier is added first, so it ends up as child 0, the field name read
                    // by TreeFilterUtils.
                    adaptor.addChild(root_0, ID8_tree);

                    ROPERATOR9=(Token)match(input,ROPERATOR,FOLLOW_ROPERATOR_in_rexp95); 
                    ROPERATOR9_tree = (CommonTree)adaptor.create(ROPERATOR9);
                    // The relational operator becomes the root, turning the identifier into its
                    // left child.
                    root_0 = (CommonTree)adaptor.becomeRoot(ROPERATOR9_tree, root_0);

                    set10=(Token)input.LT(1);
                    // BOOLEAN and CNULL are 4 and 5, so the range test covers both; together with
                    // FLOAT, INT and STRING this accepts exactly the five literal kinds of the
                    // rule.
                    if ( (input.LA(1) >= BOOLEAN && input.LA(1) <= CNULL)||input.LA(1)==FLOAT||input.LA(1)==INT||input.LA(1)==STRING ) {
                        input.consume();
                        // The value token becomes child 1, the right-hand side, giving every
                        // comparison node exactly two children.
                        adaptor.addChild(root_0, (CommonTree)adaptor.create(set10));
                        // Consuming a valid token clears the recovery flag, so later errors are
                        // reported again.
                        state.errorRecovery=false;
                    }
                    else {
                        // A value of any other token type raises MismatchedSetException, which the
                        // catch below handles.
                        MismatchedSetException mse = new MismatchedSetException(null,input);
                        throw mse;
                    }


                    }
                    break;
                case 2 :
                    // '(' expr ')'
                    {
                    root_0 = (CommonTree)adaptor.nil();


                    // The parentheses are matched but not added to the tree, so grouping survives
                    // only as the shape of the nested expr tree.
                    char_literal11=(Token)match(input,18,FOLLOW_18_in_rexp114); 
                    pushFollow(FOLLOW_expr_in_rexp117);
                    expr12=expr();

                    state._fsp--;

                    // With the parentheses dropped, the nil root holds one child and collapses to
                    // the inner expression's tree.
                    adaptor.addChild(root_0, expr12.getTree());
                    char_literal13=(Token)match(input,19,FOLLOW_19_in_rexp119); 

                    }
                    break;

            }
            retval.stop = input.LT(-1);

            retval.tree = (CommonTree)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
    	retval.tree = (CommonTree)adaptor.errorNode(input, retval.start, input.LT(-1), re);

        }

        return retval;
    }

 

    /**
     * These follow sets are passed to pushFollow and match; each lists the token types that may
     * come after that element and guides error recovery.
     */
    public static final BitSet FOLLOW_expr_in_line42 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_landexp_in_expr54 = new BitSet(new long[]{0x0000000000002002L});
    public static final BitSet FOLLOW_LOR_in_expr57 = new BitSet(new long[]{0x0000000000040400L});
    public static final BitSet FOLLOW_landexp_in_expr60 = new BitSet(new long[]{0x0000000000002002L});
    public static final BitSet FOLLOW_rexp_in_landexp73 = new BitSet(new long[]{0x0000000000001002L});
    public static final BitSet FOLLOW_LAND_in_landexp76 = new BitSet(new long[]{0x0000000000040400L});
    public static final BitSet FOLLOW_rexp_in_landexp79 = new BitSet(new long[]{0x0000000000001002L});
    public static final BitSet FOLLOW_ID_in_rexp93 = new BitSet(new long[]{0x0000000000008000L});
    public static final BitSet FOLLOW_ROPERATOR_in_rexp95 = new BitSet(new long[]{0x0000000000010930L});
    public static final BitSet FOLLOW_set_in_rexp98 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_18_in_rexp114 = new BitSet(new long[]{0x0000000000040400L});
    public static final BitSet FOLLOW_expr_in_rexp117 = new BitSet(new long[]{0x0000000000080000L});
    public static final BitSet FOLLOW_19_in_rexp119 = new BitSet(new long[]{0x0000000000000002L});

}
