/*
 * Walks an already-built abstract syntax tree for an algorithm filter, checks that its nodes have
 * the shapes the rules below expect, and produces StringTemplate output. The entry point is
 * source_text, which descends through statement, the chain of expression rules and the leaf rules.
 * Each rule matches a node, steps into its children with DOWN, calls its sub-rules, and leaves
 * with UP. Only identifier and source_text use the template library; every other rule sets st to a
 * new empty StringTemplate, so the output depends only on the filter's name. The templates
 * "identity" and "filterclass" must be available from templateLib, and every rule reports and
 * recovers from recognition errors itself instead of passing them on.
 */
package com.lorravik.estimator.postfilter.antlr;

import java.util.HashMap;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.TreeNodeStream;
import org.antlr.runtime.tree.TreeParser;
import org.antlr.runtime.tree.TreeRuleReturnScope;
import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.AngleBracketTemplateLexer;

public class algofiltertree extends TreeParser {
	/**
	 * Display names indexed by token type, so tokenNames[t] names the constant whose value is t:
	 * ALGOFILTER is 4 and tokenNames[4] is "ALGOFILTER". Slots 0 to 3 are the runtime's reserved
	 * invalid, end-of-rule, DOWN and UP entries. Slots 83 to 85 hold the quoted literals that
	 * match T__83 to T__85. Adding or reordering a token type means keeping this array and the
	 * constants below aligned.
	 */
	public static final String[] tokenNames = new String[] {
		"<invalid>", "<EOR>", "<DOWN>", "<UP>", "ALGOFILTER", "ALGO_NAME", "AR", 
		"AREA", "ASSERTION", "ASSIGN", "AT", "BAND", "BANKCOUNT", "BC", "BITS", 
		"BNOT", "BOR", "BTS", "BXOR", "COLON", "COMMA", "DBL", "DIV", "DOT", "EQUAL", 
		"EQ_CASE", "ESC_SEQ", "EXPONENT", "EXPRESSION", "FLOAT", "FREQ", "FREQUENCY", 
		"GE", "GT", "HEX_DIGIT", "ID", "IF", "INT", "INT1", "LAND", "LAT", "LATENCY", 
		"LBRACK", "LCURLY", "LE", "LNOT", "LOR", "LPAREN", "LT", "MINUS", "MOD", 
		"NAME", "NO", "NOT_EQ", "NOT_EQ_CASE", "OCTAL_ESC", "PC", "PLUS", "PORTCAPABILITY", 
		"POUND", "QUESTION", "RBRACK", "RCURLY", "RNAND", "RNOR", "RPAREN", "RXNOR", 
		"SCOPE", "SEMI", "SL", "SR", "STAR", "STATEMENTS", "STR", "STRING", "STRNG", 
		"TERNARY", "UNARY_OP", "UNICODE_ESC", "VAR_DEF", "WDS", "WORDS", "WS", 
		"'else'", "'if'", "'make_sure'"
	};
	/**
	 * End-of-input type; at -1 it has no slot in tokenNames.
	 */
	public static final int EOF=-1;
	/**
	 * Types for the three quoted literals; their names carry only the number, and tokenNames[83]
	 * to [85] give their text.
	 */
	public static final int T__83=83;
	public static final int T__84=84;
	public static final int T__85=85;
	/**
	 * Node types tested by the rules below. Each value must stay equal to the index of its name in
	 * tokenNames, because the lookahead switches and range tests compare raw numbers against these
	 * constants.
	 */
	public static final int ALGOFILTER=4;
	public static final int ALGO_NAME=5;
	public static final int AR=6;
	public static final int AREA=7;
	public static final int ASSERTION=8;
	public static final int ASSIGN=9;
	public static final int AT=10;
	public static final int BAND=11;
	public static final int BANKCOUNT=12;
	public static final int BC=13;
	public static final int BITS=14;
	public static final int BNOT=15;
	public static final int BOR=16;
	public static final int BTS=17;
	public static final int BXOR=18;
	public static final int COLON=19;
	public static final int COMMA=20;
	public static final int DBL=21;
	public static final int DIV=22;
	public static final int DOT=23;
	public static final int EQUAL=24;
	public static final int EQ_CASE=25;
	public static final int ESC_SEQ=26;
	public static final int EXPONENT=27;
	public static final int EXPRESSION=28;
	public static final int FLOAT=29;
	public static final int FREQ=30;
	public static final int FREQUENCY=31;
	public static final int GE=32;
	public static final int GT=33;
	public static final int HEX_DIGIT=34;
	public static final int ID=35;
	public static final int IF=36;
	public static final int INT=37;
	public static final int INT1=38;
	public static final int LAND=39;
	public static final int LAT=40;
	public static final int LATENCY=41;
	public static final int LBRACK=42;
	public static final int LCURLY=43;
	public static final int LE=44;
	public static final int LNOT=45;
	public static final int LOR=46;
	public static final int LPAREN=47;
	public static final int LT=48;
	public static final int MINUS=49;
	public static final int MOD=50;
	/**
	 * NAME and NO are adjacent, 51 and 52. The range tests in unaryExpression and
	 * unaryExpressionNotPlusMinus rely on this to accept both with one pair of comparisons.
	 */
	public static final int NAME=51;
	public static final int NO=52;
	public static final int NOT_EQ=53;
	public static final int NOT_EQ_CASE=54;
	public static final int OCTAL_ESC=55;
	public static final int PC=56;
	public static final int PLUS=57;
	public static final int PORTCAPABILITY=58;
	public static final int POUND=59;
	public static final int QUESTION=60;
	public static final int RBRACK=61;
	public static final int RCURLY=62;
	public static final int RNAND=63;
	public static final int RNOR=64;
	public static final int RPAREN=65;
	public static final int RXNOR=66;
	public static final int SCOPE=67;
	public static final int SEMI=68;
	public static final int SL=69;
	public static final int SR=70;
	public static final int STAR=71;
	public static final int STATEMENTS=72;
	public static final int STR=73;
	public static final int STRING=74;
	public static final int STRNG=75;
	public static final int TERNARY=76;
	public static final int UNARY_OP=77;
	public static final int UNICODE_ESC=78;
	public static final int VAR_DEF=79;
	public static final int WDS=80;
	public static final int WORDS=81;
	public static final int WS=82;

	// delegates
	public TreeParser[] getDelegates() {
		// No other grammars are combined with this one, so the delegate list is empty.
		return new TreeParser[] {};
	}

	/**
	 * Starts with a fresh RecognizerSharedState, so the follow stack and error flags belong to
	 * this walker alone.
	 */
	public algofiltertree(TreeNodeStream input) {
		this(input, new RecognizerSharedState());
	}
	/**
	 * Lets a caller pass an existing RecognizerSharedState so that several recognizers share one
	 * follow stack and error status. input is the flattened node stream that every rule reads
	 * through LA and match.
	 */
	public algofiltertree(TreeNodeStream input, RecognizerSharedState state) {
		super(input, state);
	}

	/**
	 * Template group used by identifier and source_text. It starts as an angle-bracket group named
	 * algofiltertreeTemplates, and "identity" and "filterclass" are fetched from it by name each
	 * time those rules run.
	 */
	protected StringTemplateGroup templateLib =
	  new StringTemplateGroup("algofiltertreeTemplates", AngleBracketTemplateLexer.class);

	/**
	 * A replacement group is used from the next rule call on. If it is the group that supplies the
	 * templates, set it before calling source_text.
	 */
	public void setTemplateLib(StringTemplateGroup templateLib) {
	  this.templateLib = templateLib;
	}
	public StringTemplateGroup getTemplateLib() {
	  return templateLib;
	}
	/**
	 * Attribute map passed to getInstanceOf. put returns the map itself, so attributes can be
	 * chained in one expression, as in new STAttrMap().put("o", text).
	 */
	public static class STAttrMap extends HashMap {
		/**
		 * Stores the attribute through HashMap.put, so a second put with the same name replaces
		 * the first value.
		 */
		public STAttrMap put(String attrName, Object value) {
			super.put(attrName, value);
			return this;
		}
		/**
		 * Boxes the int before storing it, so templates see an Integer attribute; like the other
		 * overload it returns this for chaining.
		 */
		public STAttrMap put(String attrName, int value) {
			super.put(attrName, new Integer(value));
			return this;
		}
	}
	/**
	 * Lets the runtime turn numeric types into names when it builds error messages.
	 */
	@Override public String[] getTokenNames() { return tokenNames; }
	/**
	 * Returns a fixed grammar source string; no rule in this class reads it.
	 */
	@Override public String getGrammarFileName() { return "D:\\devuser\\workspace\\estimator\\src\\com\\memoir\\estimator\\postfilter\\antlr\\algofiltertree.g"; }

		/**
		 * Map from type to variable, written in this class only by putType. Because the keys are
		 * types, a second variable of the same type overwrites the first entry.
		 */
		final HashMap<String,String> types = new HashMap<String,String>();
		
		/**
		 * Records variable under type. Under HashMap rules a null type or variable is accepted,
		 * and an existing entry for the same type is replaced.
		 */
		void putType(String type, String variable) {
			types.put(type, variable);
		}


	/**
	 * Result of source_text: start is the first node the rule saw, and st holds the output
	 * template. If recognition fails before st is assigned, st stays null and toString returns
	 * null instead of rendering.
	 */
	public static class source_text_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "source_text"
	// source_text : ^( ALGOFILTER ^( ALGO_NAME id= identifier ) ( statement )* )
	public final algofiltertree.source_text_return source_text() throws RecognitionException {
		// start records the node at the rule's entry, so callers can tell where this match began
		// in the tree.
		algofiltertree.source_text_return retval = new algofiltertree.source_text_return();
		retval.start = input.LT(1);

		// Keeps the identifier result so its rendered text can become the algoname attribute after
		// the whole tree has been walked.
		algofiltertree.identifier_return id =null;

		try {
			{
			// Matches the ALGOFILTER root and steps into its children. DOWN and UP pseudo-tokens
			// in the flattened stream mark where a node's child list begins and ends, so each DOWN
			// matched here needs a matching UP later.
			match(input,ALGOFILTER,FOLLOW_ALGOFILTER_in_source_text45);
			match(input, Token.DOWN, null);
			// The name sits in its own ALGO_NAME subtree, whose single child must be an ID leaf.
			match(input,ALGO_NAME,FOLLOW_ALGO_NAME_in_source_text48);
			match(input, Token.DOWN, null);
			// pushFollow saves the set of types that may come after identifier, for use in error
			// recovery. The _fsp decrement below pops it once the sub-rule returns; every sub-rule
			// call in this class keeps that push, call, pop order.
			pushFollow(FOLLOW_identifier_in_source_text52);
			id=identifier();
			state._fsp--;
			// Closes the ALGO_NAME subtree; the statements that follow are its siblings under the
			// ALGOFILTER root.
			match(input, Token.UP, null);

			// ( statement )*
			loop1:
			while (true) {
				// alt1 of 1 means another statement follows and 2 means stop. The four types
				// tested are the roots statement can dispatch on, so any other node, including the
				// closing UP, ends the loop. Zero statements are accepted.
				int alt1=2;
				int LA1_0 = input.LA(1);
				if ( (LA1_0==ASSERTION||LA1_0==IF||LA1_0==SCOPE||LA1_0==VAR_DEF) ) {
					alt1=1;
				}

				switch (alt1) {
				case 1 :
					{
					pushFollow(FOLLOW_statement_in_source_text55);
					statement();
					state._fsp--;
					}
					break;

				default :
					break loop1;
				}
			}

			// Closes the ALGOFILTER root. A leftover child that is not a statement root makes this
			// match fail, and the catch below handles it.
			match(input, Token.UP, null);

			// the generated filter class is exposed as the "filterClass" attribute
			retval.st = new StringTemplate();
			// The identifier's rendered identity template becomes the algoname attribute of
			// filterclass. Statement results are never read, so the statements contribute nothing
			// to this output.
			retval.st.setAttribute("filterClass", templateLib.getInstanceOf("filterclass",
				new STAttrMap().put("algoname",  (id!=null?id.st:null).toString())));
			}
		}

		catch (RecognitionException re) {
			// Errors are reported and recovered here instead of thrown, so callers always get
			// retval back. If the failure came before the assignment above, retval.st is still
			// null.
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "source_text"


	public static class statement_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "statement"
	// statement : ( variable_definition | condition_statement | compound_statement | assertion )
	public final algofiltertree.statement_return statement() throws RecognitionException {
		// Picks one of four statement forms from the root type alone. Every case returns an empty
		// template and discards the sub-rule's result.
		algofiltertree.statement_return retval = new algofiltertree.statement_return();
		retval.start = input.LT(1);

		try {
			int alt2=4;
			// One node of lookahead decides: ASSERTION goes to assertion, IF to
			// condition_statement, SCOPE to compound_statement and VAR_DEF to variable_definition.
			switch ( input.LA(1) ) {
			case ASSERTION:
				{
				alt2=4;
				}
				break;
			case IF:
				{
				alt2=2;
				}
				break;
			case SCOPE:
				{
				alt2=3;
				}
				break;
			case VAR_DEF:
				{
				alt2=1;
				}
				break;
			default:
				// Any other root type raises NoViableAltException; the catch below reports it and
				// recovers, leaving st null.
				NoViableAltException nvae =
					new NoViableAltException("", 2, 0, input);
				throw nvae;
			}
			switch (alt2) {
				case 1 :
					{
					pushFollow(FOLLOW_variable_definition_in_statement69);
					variable_definition();
					state._fsp--;
					retval.st = new StringTemplate();
					}
					break;
				case 2 :
					{
					pushFollow(FOLLOW_condition_statement_in_statement75);
					condition_statement();
					state._fsp--;
					retval.st = new StringTemplate();
					}
					break;
				case 3 :
					{
					pushFollow(FOLLOW_compound_statement_in_statement81);
					compound_statement();
					state._fsp--;
					retval.st = new StringTemplate();
					}
					break;
				case 4 :
					{
					pushFollow(FOLLOW_assertion_in_statement87);
					assertion();
					state._fsp--;
					retval.st = new StringTemplate();
					}
					break;

			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "statement"


	public static class compound_statement_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "compound_statement"
	// compound_statement : ^( SCOPE ( statement_list )? )
	public final algofiltertree.compound_statement_return compound_statement() throws RecognitionException {
		// Matches a SCOPE node whose children, if it has any, form a statement list.
		algofiltertree.compound_statement_return retval = new algofiltertree.compound_statement_return();
		retval.start = input.LT(1);

		try {
			{
			match(input,SCOPE,FOLLOW_SCOPE_in_compound_statement99);
			// the scope node may have no children
			if ( input.LA(1)==Token.DOWN ) {
				match(input, Token.DOWN, null);
				// ( statement_list )?
				int alt3=2;
				int LA3_0 = input.LA(1);
				// Children go to statement_list only when the first one can start a statement.
				// Otherwise the UP match below expects the child list to be empty, so a SCOPE
				// whose DOWN is followed at once by UP also passes.
				if ( (LA3_0==ASSERTION||LA3_0==IF||LA3_0==SCOPE||LA3_0==VAR_DEF) ) {
					alt3=1;
				}
				switch (alt3) {
					case 1 :
						{
						pushFollow(FOLLOW_statement_list_in_compound_statement101);
						statement_list();
						state._fsp--;
						}
						break;

				}

				match(input, Token.UP, null);
			}

			// The childless form and the populated form both end with an empty template here.
			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "compound_statement"


	public static class statement_list_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "statement_list"
	// statement_list : ( statement )+
	public final algofiltertree.statement_list_return statement_list() throws RecognitionException {
		algofiltertree.statement_list_return retval = new algofiltertree.statement_list_return();
		retval.start = input.LT(1);

		try {
			{
			// cnt4 counts the matched statements, so the loop can tell an empty list, which is an
			// error, from the normal end of a list.
			int cnt4=0;
			loop4:
			while (true) {
				int alt4=2;
				int LA4_0 = input.LA(1);
				if ( (LA4_0==ASSERTION||LA4_0==IF||LA4_0==SCOPE||LA4_0==VAR_DEF) ) {
					alt4=1;
				}

				switch (alt4) {
				case 1 :
					{
					pushFollow(FOLLOW_statement_in_statement_list114);
					statement();
					state._fsp--;
					}
					break;

				default :
					// Leaving the loop is allowed only after at least one statement; with zero,
					// EarlyExitException is thrown and the catch handles it. compound_statement
					// calls this rule only after seeing a statement root, so that path never
					// reaches the zero case.
					if ( cnt4 >= 1 ) break loop4;
					EarlyExitException eee = new EarlyExitException(4, input);
					throw eee;
				}
				cnt4++;
			}

			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "statement_list"


	public static class variable_definition_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "variable_definition"
	// variable_definition : ^( VAR_DEF type identifier expression )
	public final algofiltertree.variable_definition_return variable_definition() throws RecognitionException {
		algofiltertree.variable_definition_return retval = new algofiltertree.variable_definition_return();
		retval.start = input.LT(1);

		try {
			{
			// VAR_DEF must have exactly three children, in order: a type token, an ID leaf, then
			// an EXPRESSION subtree. The three calls follow that child order.
			match(input,VAR_DEF,FOLLOW_VAR_DEF_in_variable_definition126);
			match(input, Token.DOWN, null);
			pushFollow(FOLLOW_type_in_variable_definition128);
			type();
			state._fsp--;
			// The variable's name is read as an identifier. That builds an identity template,
			// which this rule then discards.
			pushFollow(FOLLOW_identifier_in_variable_definition130);
			identifier();
			state._fsp--;
			pushFollow(FOLLOW_expression_in_variable_definition132);
			expression();
			state._fsp--;
			// A fourth child makes this UP match fail.
			match(input, Token.UP, null);

			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "variable_definition"


	public static class condition_statement_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "condition_statement"
	// condition_statement : ^( IF conditionalExpression statement ( statement )? )
	public final algofiltertree.condition_statement_return condition_statement() throws RecognitionException {
		algofiltertree.condition_statement_return retval = new algofiltertree.condition_statement_return();
		retval.start = input.LT(1);

		try {
			{
			// IF has a condition subtree first, which must be rooted at TERNARY because
			// conditionalExpression matches only that. One required statement follows, then an
			// optional one.
			match(input,IF,FOLLOW_IF_in_condition_statement146);
			match(input, Token.DOWN, null);
			pushFollow(FOLLOW_conditionalExpression_in_condition_statement148);
			conditionalExpression();
			state._fsp--;
			pushFollow(FOLLOW_statement_in_condition_statement150);
			statement();
			state._fsp--;
			// ( statement )?
			int alt5=2;
			// The optional second statement is taken only when the next node is one of the four
			// statement roots. If the next node is UP, the IF subtree ends after one statement.
			int LA5_0 = input.LA(1);
			if ( (LA5_0==ASSERTION||LA5_0==IF||LA5_0==SCOPE||LA5_0==VAR_DEF) ) {
				alt5=1;
			}
			switch (alt5) {
				case 1 :
					{
					pushFollow(FOLLOW_statement_in_condition_statement152);
					statement();
					state._fsp--;
					}
					break;

			}

			// Closes the IF subtree; a third statement child makes this match fail.
			match(input, Token.UP, null);

			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "condition_statement"


	public static class assertion_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "assertion"
	// assertion : ^( ASSERTION expression )
	public final algofiltertree.assertion_return assertion() throws RecognitionException {
		algofiltertree.assertion_return retval = new algofiltertree.assertion_return();
		retval.start = input.LT(1);

		try {
			{
			// ASSERTION wraps exactly one EXPRESSION subtree.
			match(input,ASSERTION,FOLLOW_ASSERTION_in_assertion167);
			match(input, Token.DOWN, null);
			pushFollow(FOLLOW_expression_in_assertion169);
			expression();
			state._fsp--;
			match(input, Token.UP, null);

			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "assertion"


	public static class expression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "expression"
	// expression : ^( EXPRESSION conditionalExpression )
	public final algofiltertree.expression_return expression() throws RecognitionException {
		algofiltertree.expression_return retval = new algofiltertree.expression_return();
		retval.start = input.LT(1);

		try {
			{
			// EXPRESSION wraps exactly one TERNARY subtree. primaryExpression also calls this
			// rule, so EXPRESSION can recur inside operands.
			match(input,EXPRESSION,FOLLOW_EXPRESSION_in_expression188);
			match(input, Token.DOWN, null);
			pushFollow(FOLLOW_conditionalExpression_in_expression190);
			conditionalExpression();
			state._fsp--;
			match(input, Token.UP, null);

			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "expression"


	public static class conditionalExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "conditionalExpression"
	// conditionalExpression : ^( TERNARY logicalOrExpression expression ( expression )? )
	public final algofiltertree.conditionalExpression_return conditionalExpression() throws RecognitionException {
		algofiltertree.conditionalExpression_return retval = new algofiltertree.conditionalExpression_return();
		retval.start = input.LT(1);

		try {
			{
			// The TERNARY node carries a LOR-rooted condition followed by one or two EXPRESSION
			// children, walked in that order.
			match(input,TERNARY,FOLLOW_TERNARY_in_conditionalExpression210);
			match(input, Token.DOWN, null);
			pushFollow(FOLLOW_logicalOrExpression_in_conditionalExpression212);
			logicalOrExpression();
			state._fsp--;
			pushFollow(FOLLOW_expression_in_conditionalExpression214);
			expression();
			state._fsp--;
			// ( expression )?
			int alt6=2;
			// The third child is consumed only when it is another EXPRESSION node. With two
			// children the next node is UP and the optional part is skipped.
			int LA6_0 = input.LA(1);
			if ( (LA6_0==EXPRESSION) ) {
				alt6=1;
			}
			switch (alt6) {
				case 1 :
					{
					pushFollow(FOLLOW_expression_in_conditionalExpression216);
					expression();
					state._fsp--;
					}
					break;

			}

			match(input, Token.UP, null);

			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "conditionalExpression"


	public static class logicalOrExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "logicalOrExpression"
	// logicalOrExpression : ^( LOR logicalAndExpression logicalAndExpression )
	public final algofiltertree.logicalOrExpression_return logicalOrExpression() throws RecognitionException {
		algofiltertree.logicalOrExpression_return retval = new algofiltertree.logicalOrExpression_return();
		retval.start = input.LT(1);

		try {
			{
			// Accepts only a LOR node with two children, each walked as a LAND subtree; an operand
			// without a LOR root does not match here.
			match(input,LOR,FOLLOW_LOR_in_logicalOrExpression231);
			match(input, Token.DOWN, null);
			pushFollow(FOLLOW_logicalAndExpression_in_logicalOrExpression233);
			logicalAndExpression();
			state._fsp--;
			pushFollow(FOLLOW_logicalAndExpression_in_logicalOrExpression235);
			logicalAndExpression();
			state._fsp--;
			match(input, Token.UP, null);

			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "logicalOrExpression"


	public static class logicalAndExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "logicalAndExpression"
	// logicalAndExpression : ^( LAND inclusiveOrExpression inclusiveOrExpression )
	public final algofiltertree.logicalAndExpression_return logicalAndExpression() throws RecognitionException {
		algofiltertree.logicalAndExpression_return retval = new algofiltertree.logicalAndExpression_return();
		retval.start = input.LT(1);

		try {
			{
			// Same shape one level down: a LAND node whose two children must each be BOR subtrees.
			match(input,LAND,FOLLOW_LAND_in_logicalAndExpression248);
			match(input, Token.DOWN, null);
			pushFollow(FOLLOW_inclusiveOrExpression_in_logicalAndExpression250);
			inclusiveOrExpression();
			state._fsp--;
			pushFollow(FOLLOW_inclusiveOrExpression_in_logicalAndExpression252);
			inclusiveOrExpression();
			state._fsp--;
			match(input, Token.UP, null);

			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "logicalAndExpression"


	public static class inclusiveOrExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "inclusiveOrExpression"
	// inclusiveOrExpression : ^( BOR exclusiveOrExpression exclusiveOrExpression )
	public final algofiltertree.inclusiveOrExpression_return inclusiveOrExpression() throws RecognitionException {
		algofiltertree.inclusiveOrExpression_return retval = new algofiltertree.inclusiveOrExpression_return();
		retval.start = input.LT(1);

		try {
			{
			// A BOR node whose two children are walked by exclusiveOrExpression, so each must be
			// rooted at BXOR.
			match(input,BOR,FOLLOW_BOR_in_inclusiveOrExpression265);
			match(input, Token.DOWN, null);
			pushFollow(FOLLOW_exclusiveOrExpression_in_inclusiveOrExpression267);
			exclusiveOrExpression();
			state._fsp--;
			pushFollow(FOLLOW_exclusiveOrExpression_in_inclusiveOrExpression269);
			exclusiveOrExpression();
			state._fsp--;
			match(input, Token.UP, null);

			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "inclusiveOrExpression"


	public static class exclusiveOrExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "exclusiveOrExpression"
	// exclusiveOrExpression : ^( BXOR andExpression andExpression )
	public final algofiltertree.exclusiveOrExpression_return exclusiveOrExpression() throws RecognitionException {
		algofiltertree.exclusiveOrExpression_return retval = new algofiltertree.exclusiveOrExpression_return();
		retval.start = input.LT(1);

		try {
			{
			// A BXOR node with two children, each of which must be rooted at BAND.
			match(input,BXOR,FOLLOW_BXOR_in_exclusiveOrExpression282);
			match(input, Token.DOWN, null);
			pushFollow(FOLLOW_andExpression_in_exclusiveOrExpression284);
			andExpression();
			state._fsp--;
			pushFollow(FOLLOW_andExpression_in_exclusiveOrExpression286);
			andExpression();
			state._fsp--;
			match(input, Token.UP, null);

			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "exclusiveOrExpression"


	public static class andExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "andExpression"
	// andExpression : ^( BAND equalityExpression equalityExpression )
	public final algofiltertree.andExpression_return andExpression() throws RecognitionException {
		algofiltertree.andExpression_return retval = new algofiltertree.andExpression_return();
		retval.start = input.LT(1);

		try {
			{
			// A BAND node with two children, each handed to equalityExpression and so required to
			// be rooted at NOT_EQ or EQUAL.
			match(input,BAND,FOLLOW_BAND_in_andExpression299);
			match(input, Token.DOWN, null);
			pushFollow(FOLLOW_equalityExpression_in_andExpression301);
			equalityExpression();
			state._fsp--;
			pushFollow(FOLLOW_equalityExpression_in_andExpression303);
			equalityExpression();
			state._fsp--;
			match(input, Token.UP, null);

			retval.st = new StringTemplate();
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "andExpression"


	public static class equalityExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "equalityExpression"
	// equalityExpression : ( ^( NOT_EQ relationalExpression relationalExpression ) | ^( EQUAL relationalExpression relationalExpression ) )
	public final algofiltertree.equalityExpression_return equalityExpression() throws RecognitionException {
		algofiltertree.equalityExpression_return retval = new algofiltertree.equalityExpression_return();
		retval.start = input.LT(1);

		try {
			// The root type picks the branch: NOT_EQ is alternative 1 and EQUAL is 2. Both
			// branches then walk two relational operands the same way.
			int alt7=2;
			int LA7_0 = input.LA(1);
			if ( (LA7_0==NOT_EQ) ) {
				alt7=1;
			}
			else if ( (LA7_0==EQUAL) ) {
				alt7=2;
			}

			else {
				// Any other root, for example an LT node arriving here directly, fails with
				// NoViableAltException, and the catch absorbs it.
				NoViableAltException nvae =
					new NoViableAltException("", 7, 0, input);
				throw nvae;
			}

			switch (alt7) {
				case 1 :
					{
					match(input,NOT_EQ,FOLLOW_NOT_EQ_in_equalityExpression317);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_relationalExpression_in_equalityExpression319);
					relationalExpression();
					state._fsp--;
					pushFollow(FOLLOW_relationalExpression_in_equalityExpression321);
					relationalExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 2 :
					{
					match(input,EQUAL,FOLLOW_EQUAL_in_equalityExpression333);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_relationalExpression_in_equalityExpression335);
					relationalExpression();
					state._fsp--;
					pushFollow(FOLLOW_relationalExpression_in_equalityExpression337);
					relationalExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;

			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "equalityExpression"


	public static class relationalExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "relationalExpression"
	// relationalExpression : ( ^( LT shiftExpression shiftExpression ) | ^( GT shiftExpression shiftExpression ) | ^( LE shiftExpression shiftExpression ) | ^( GE shiftExpression shiftExpression ) )
	public final algofiltertree.relationalExpression_return relationalExpression() throws RecognitionException {
		algofiltertree.relationalExpression_return retval = new algofiltertree.relationalExpression_return();
		retval.start = input.LT(1);

		try {
			// Four comparison roots share one shape, two shiftExpression children. The switch maps
			// LT, GT, LE and GE to alternatives 1 to 4 before the matching branch runs.
			int alt8=4;
			switch ( input.LA(1) ) {
			case GE:
				{
				alt8=4;
				}
				break;
			case GT:
				{
				alt8=2;
				}
				break;
			case LE:
				{
				alt8=3;
				}
				break;
			case LT:
				{
				alt8=1;
				}
				break;
			default:
				NoViableAltException nvae =
					new NoViableAltException("", 8, 0, input);
				throw nvae;
			}
			switch (alt8) {
				case 1 :
					{
					match(input,LT,FOLLOW_LT_in_relationalExpression354);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_shiftExpression_in_relationalExpression356);
					shiftExpression();
					state._fsp--;
					pushFollow(FOLLOW_shiftExpression_in_relationalExpression358);
					shiftExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 2 :
					{
					match(input,GT,FOLLOW_GT_in_relationalExpression375);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_shiftExpression_in_relationalExpression377);
					shiftExpression();
					state._fsp--;
					pushFollow(FOLLOW_shiftExpression_in_relationalExpression379);
					shiftExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 3 :
					{
					match(input,LE,FOLLOW_LE_in_relationalExpression396);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_shiftExpression_in_relationalExpression398);
					shiftExpression();
					state._fsp--;
					pushFollow(FOLLOW_shiftExpression_in_relationalExpression400);
					shiftExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 4 :
					{
					match(input,GE,FOLLOW_GE_in_relationalExpression417);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_shiftExpression_in_relationalExpression419);
					shiftExpression();
					state._fsp--;
					pushFollow(FOLLOW_shiftExpression_in_relationalExpression421);
					shiftExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;

			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "relationalExpression"


	public static class shiftExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "shiftExpression"
	// shiftExpression : ( ^( SL additiveExpression additiveExpression ) | ^( SR additiveExpression additiveExpression ) )
	public final algofiltertree.shiftExpression_return shiftExpression() throws RecognitionException {
		algofiltertree.shiftExpression_return retval = new algofiltertree.shiftExpression_return();
		retval.start = input.LT(1);

		try {
			// SL or SR at the root selects the branch; both take two additiveExpression children.
			int alt9=2;
			int LA9_0 = input.LA(1);
			if ( (LA9_0==SL) ) {
				alt9=1;
			}
			else if ( (LA9_0==SR) ) {
				alt9=2;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 9, 0, input);
				throw nvae;
			}

			switch (alt9) {
				case 1 :
					{
					match(input,SL,FOLLOW_SL_in_shiftExpression440);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_additiveExpression_in_shiftExpression442);
					additiveExpression();
					state._fsp--;
					pushFollow(FOLLOW_additiveExpression_in_shiftExpression444);
					additiveExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 2 :
					{
					match(input,SR,FOLLOW_SR_in_shiftExpression457);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_additiveExpression_in_shiftExpression459);
					additiveExpression();
					state._fsp--;
					pushFollow(FOLLOW_additiveExpression_in_shiftExpression461);
					additiveExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;

			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "shiftExpression"


	public static class multiplicativeExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "multiplicativeExpression"
	// multiplicativeExpression : ( ^( STAR unaryExpression unaryExpression ) | ^( DIV unaryExpression unaryExpression ) | ^( MOD unaryExpression unaryExpression ) )
	public final algofiltertree.multiplicativeExpression_return multiplicativeExpression() throws RecognitionException {
		algofiltertree.multiplicativeExpression_return retval = new algofiltertree.multiplicativeExpression_return();
		retval.start = input.LT(1);

		try {
			// STAR, DIV and MOD map to alternatives 1, 2 and 3. Each branch matches its root and
			// two unaryExpression children.
			int alt10=3;
			switch ( input.LA(1) ) {
			case DIV:
				{
				alt10=2;
				}
				break;
			case MOD:
				{
				alt10=3;
				}
				break;
			case STAR:
				{
				alt10=1;
				}
				break;
			default:
				NoViableAltException nvae =
					new NoViableAltException("", 10, 0, input);
				throw nvae;
			}
			switch (alt10) {
				case 1 :
					{
					match(input,STAR,FOLLOW_STAR_in_multiplicativeExpression478);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_unaryExpression_in_multiplicativeExpression480);
					unaryExpression();
					state._fsp--;
					pushFollow(FOLLOW_unaryExpression_in_multiplicativeExpression482);
					unaryExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 2 :
					{
					match(input,DIV,FOLLOW_DIV_in_multiplicativeExpression495);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_unaryExpression_in_multiplicativeExpression497);
					unaryExpression();
					state._fsp--;
					pushFollow(FOLLOW_unaryExpression_in_multiplicativeExpression499);
					unaryExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 3 :
					{
					match(input,MOD,FOLLOW_MOD_in_multiplicativeExpression512);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_unaryExpression_in_multiplicativeExpression514);
					unaryExpression();
					state._fsp--;
					pushFollow(FOLLOW_unaryExpression_in_multiplicativeExpression516);
					unaryExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;

			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "multiplicativeExpression"


	public static class additiveExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "additiveExpression"
	// additiveExpression : ( ^( PLUS multiplicativeExpression multiplicativeExpression ) | ^( MINUS multiplicativeExpression multiplicativeExpression ) )
	public final algofiltertree.additiveExpression_return additiveExpression() throws RecognitionException {
		algofiltertree.additiveExpression_return retval = new algofiltertree.additiveExpression_return();
		retval.start = input.LT(1);

		try {
			// PLUS picks alternative 1 and MINUS alternative 2. The same types also occur as the
			// operator child under UNARY_OP, but here they are binary roots with two
			// multiplicative operands.
			int alt11=2;
			int LA11_0 = input.LA(1);
			if ( (LA11_0==PLUS) ) {
				alt11=1;
			}
			else if ( (LA11_0==MINUS) ) {
				alt11=2;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 11, 0, input);
				throw nvae;
			}

			switch (alt11) {
				case 1 :
					{
					match(input,PLUS,FOLLOW_PLUS_in_additiveExpression533);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_multiplicativeExpression_in_additiveExpression535);
					multiplicativeExpression();
					state._fsp--;
					pushFollow(FOLLOW_multiplicativeExpression_in_additiveExpression537);
					multiplicativeExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 2 :
					{
					match(input,MINUS,FOLLOW_MINUS_in_additiveExpression551);
					match(input, Token.DOWN, null);
					pushFollow(FOLLOW_multiplicativeExpression_in_additiveExpression553);
					multiplicativeExpression();
					state._fsp--;
					pushFollow(FOLLOW_multiplicativeExpression_in_additiveExpression555);
					multiplicativeExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;

			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "additiveExpression"


	public static class unaryExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "unaryExpression"
	// unaryExpression : ( ^( UNARY_OP MINUS unaryExpression ) | ^( UNARY_OP PLUS unaryExpression ) | unaryExpressionNotPlusMinus )
	public final algofiltertree.unaryExpression_return unaryExpression() throws RecognitionException {
		algofiltertree.unaryExpression_return retval = new algofiltertree.unaryExpression_return();
		retval.start = input.LT(1);

		try {
			// UNARY_OP alone cannot decide the branch, because four unary forms share that root,
			// so the parser looks three nodes ahead. For a negated operand the stream reads
			// UNARY_OP, DOWN, MINUS, and LA(3) equal to MINUS selects alternative 1.
			int alt12=3;
			int LA12_0 = input.LA(1);
			if ( (LA12_0==UNARY_OP) ) {
				int LA12_1 = input.LA(2);
				if ( (LA12_1==Token.DOWN) ) {
					// the operator child decides the alternative
					switch ( input.LA(3) ) {
					// Bitwise and logical negation are not handled here. Choosing alternative 3
					// passes the whole UNARY_OP subtree to unaryExpressionNotPlusMinus, which
					// repeats the same lookahead.
					case BNOT:
					case LNOT:
						{
						alt12=3;
						}
						break;
					case MINUS:
						{
						alt12=1;
						}
						break;
					case PLUS:
						{
						alt12=2;
						}
						break;
					default:
						NoViableAltException nvae =
							new NoViableAltException("", 12, 3, input);
						throw nvae;
					}
				}

				else {
					// A UNARY_OP leaf with no DOWN after it has no operator child and is rejected.
					NoViableAltException nvae =
						new NoViableAltException("", 12, 1, input);
					throw nvae;
				}

			}
			else if ( (LA12_0==AREA||LA12_0==BANKCOUNT||LA12_0==BITS||LA12_0==EXPRESSION||LA12_0==FREQUENCY||LA12_0==ID||LA12_0==LATENCY||(LA12_0 >= NAME && LA12_0 <= NO)||LA12_0==PORTCAPABILITY||LA12_0==STR||LA12_0==WORDS) ) {
				// Plain operand roots go straight to alternative 3. NAME and NO are covered by the
				// range test because their types are 51 and 52.
				alt12=3;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 12, 0, input);
				throw nvae;
			}

			switch (alt12) {
				case 1 :
					{
					// The operator is matched as a child before the operand, so the tree shape is
					// ^(UNARY_OP op operand). The operand recurses into unaryExpression, which
					// allows stacked signs such as two MINUS nodes in a row.
					match(input,UNARY_OP,FOLLOW_UNARY_OP_in_unaryExpression576);
					match(input, Token.DOWN, null);
					match(input,MINUS,FOLLOW_MINUS_in_unaryExpression578);
					pushFollow(FOLLOW_unaryExpression_in_unaryExpression580);
					unaryExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 2 :
					{
					match(input,UNARY_OP,FOLLOW_UNARY_OP_in_unaryExpression591);
					match(input, Token.DOWN, null);
					match(input,PLUS,FOLLOW_PLUS_in_unaryExpression593);
					pushFollow(FOLLOW_unaryExpression_in_unaryExpression595);
					unaryExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 3 :
					{
					// Both negations and plain operands reach primaryExpression through this call.
					pushFollow(FOLLOW_unaryExpressionNotPlusMinus_in_unaryExpression605);
					unaryExpressionNotPlusMinus();
					state._fsp--;

					retval.st = new StringTemplate();
					}
					break;

			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "unaryExpression"


	public static class unaryExpressionNotPlusMinus_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "unaryExpressionNotPlusMinus"
	// unaryExpressionNotPlusMinus : ( ^( UNARY_OP BNOT unaryExpression ) | ^( UNARY_OP LNOT unaryExpression ) | primaryExpression )
	public final algofiltertree.unaryExpressionNotPlusMinus_return unaryExpressionNotPlusMinus() throws RecognitionException {
		algofiltertree.unaryExpressionNotPlusMinus_return retval = new algofiltertree.unaryExpressionNotPlusMinus_return();
		retval.start = input.LT(1);

		try {
			// Uses the same lookahead as unaryExpression but accepts only BNOT or LNOT as the
			// operator child. A MINUS or PLUS there is rejected from decision 13, state 3.
			int alt13=3;
			int LA13_0 = input.LA(1);
			if ( (LA13_0==UNARY_OP) ) {
				int LA13_1 = input.LA(2);
				if ( (LA13_1==Token.DOWN) ) {
					// LA(3) is the operator child: for a bitwise-negated operand the stream reads
					// UNARY_OP, DOWN, BNOT.
					int LA13_3 = input.LA(3);
					if ( (LA13_3==BNOT) ) {
						alt13=1;
					}
					else if ( (LA13_3==LNOT) ) {
						alt13=2;
					}

					else {
						NoViableAltException nvae =
							new NoViableAltException("", 13, 3, input);
						throw nvae;
					}
				}

				else {
					NoViableAltException nvae =
						new NoViableAltException("", 13, 1, input);
					throw nvae;
				}

			}
			else if ( (LA13_0==AREA||LA13_0==BANKCOUNT||LA13_0==BITS||LA13_0==EXPRESSION||LA13_0==FREQUENCY||LA13_0==ID||LA13_0==LATENCY||(LA13_0 >= NAME && LA13_0 <= NO)||LA13_0==PORTCAPABILITY||LA13_0==STR||LA13_0==WORDS) ) {
				// Same operand set as in unaryExpression, now passed on to primaryExpression.
				alt13=3;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 13, 0, input);
				throw nvae;
			}

			switch (alt13) {
				case 1 :
					{
					match(input,UNARY_OP,FOLLOW_UNARY_OP_in_unaryExpressionNotPlusMinus621);
					match(input, Token.DOWN, null);
					match(input,BNOT,FOLLOW_BNOT_in_unaryExpressionNotPlusMinus623);
					pushFollow(FOLLOW_unaryExpression_in_unaryExpressionNotPlusMinus625);
					unaryExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 2 :
					{
					match(input,UNARY_OP,FOLLOW_UNARY_OP_in_unaryExpressionNotPlusMinus636);
					match(input, Token.DOWN, null);
					match(input,LNOT,FOLLOW_LNOT_in_unaryExpressionNotPlusMinus638);
					pushFollow(FOLLOW_unaryExpression_in_unaryExpressionNotPlusMinus640);
					unaryExpression();
					state._fsp--;
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 3 :
					{
					pushFollow(FOLLOW_primaryExpression_in_unaryExpressionNotPlusMinus650);
					primaryExpression();
					state._fsp--;

					retval.st = new StringTemplate();
					}
					break;

			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "unaryExpressionNotPlusMinus"


	public static class primaryExpression_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "primaryExpression"
	// primaryExpression : ( ^( STR STRING ) | ^( NO INT ) | ^( NO FLOAT ) | identifier | kws | expression )
	public final algofiltertree.primaryExpression_return primaryExpression() throws RecognitionException {
		algofiltertree.primaryExpression_return retval = new algofiltertree.primaryExpression_return();
		retval.start = input.LT(1);

		try {
			// Chooses among six operand forms from the root type. The eight keyword types share
			// alternative 5 and go to kws.
			int alt14=6;
			switch ( input.LA(1) ) {
			case AREA:
			case BANKCOUNT:
			case BITS:
			case FREQUENCY:
			case LATENCY:
			case NAME:
			case PORTCAPABILITY:
			case WORDS:
				{
				alt14=5;
				}
				break;
			case EXPRESSION:
				{
				alt14=6;
				}
				break;
			case ID:
				{
				alt14=4;
				}
				break;
			case NO:
				{
				// the number kind is only known from the child token
				int LA14_2 = input.LA(2);
				// For an integer literal the stream reads NO, DOWN, INT, so LA(3) equal to INT
				// selects alternative 2 and FLOAT selects 3. A NO leaf without children, or with
				// any other child type, is rejected.
				if ( (LA14_2==Token.DOWN) ) {
					int LA14_6 = input.LA(3);
					if ( (LA14_6==INT) ) {
						alt14=2;
					}
					else if ( (LA14_6==FLOAT) ) {
						alt14=3;
					}

					else {
						NoViableAltException nvae =
							new NoViableAltException("", 14, 6, input);
						throw nvae;
					}

				}

				else {
					NoViableAltException nvae =
						new NoViableAltException("", 14, 2, input);
					throw nvae;
				}

				}
				break;
			case STR:
				{
				alt14=1;
				}
				break;
			default:
				NoViableAltException nvae =
					new NoViableAltException("", 14, 0, input);
				throw nvae;
			}
			switch (alt14) {
				case 1 :
					{
					// A string literal is a STR node with exactly one STRING child.
					match(input,STR,FOLLOW_STR_in_primaryExpression666);
					match(input, Token.DOWN, null);
					match(input,STRING,FOLLOW_STRING_in_primaryExpression668);
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 2 :
					{
					// Integer and float literals share the NO root. Lookahead has already fixed
					// the branch, so the root, child and UP matches follow the known shape.
					match(input,NO,FOLLOW_NO_in_primaryExpression681);
					match(input, Token.DOWN, null);
					match(input,INT,FOLLOW_INT_in_primaryExpression683);
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 3 :
					{
					match(input,NO,FOLLOW_NO_in_primaryExpression696);
					match(input, Token.DOWN, null);
					match(input,FLOAT,FOLLOW_FLOAT_in_primaryExpression698);
					match(input, Token.UP, null);

					retval.st = new StringTemplate();
					}
					break;
				case 4 :
					{
					// An ID operand builds an identity template in identifier, but this branch
					// ignores it and returns an empty one.
					pushFollow(FOLLOW_identifier_in_primaryExpression709);
					identifier();
					state._fsp--;

					retval.st = new StringTemplate();
					}
					break;
				case 5 :
					{
					pushFollow(FOLLOW_kws_in_primaryExpression720);
					kws();
					state._fsp--;

					retval.st = new StringTemplate();
					}
					break;
				case 6 :
					{
					// An EXPRESSION operand re-enters expression, so a whole expression can appear
					// as an operand and recurse back to the TERNARY level.
					pushFollow(FOLLOW_expression_in_primaryExpression731);
					expression();
					state._fsp--;

					retval.st = new StringTemplate();
					}
					break;

			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "primaryExpression"


	public static class type_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "type"
	// type : ( BC | FREQ | WDS | BTS | AR | PC | LAT | INT1 | DBL | STRNG )
	public final algofiltertree.type_return type() throws RecognitionException {
		algofiltertree.type_return retval = new algofiltertree.type_return();
		retval.start = input.LT(1);

		try {
			// Ten type tokens each map to their own alternative. Every branch just consumes the
			// leaf and yields an empty template, so which type was written is not recorded.
			int alt15=10;
			switch ( input.LA(1) ) {
			case BC:
				{
				alt15=1;
				}
				break;
			case FREQ:
				{
				alt15=2;
				}
				break;
			case WDS:
				{
				alt15=3;
				}
				break;
			case BTS:
				{
				alt15=4;
				}
				break;
			case AR:
				{
				alt15=5;
				}
				break;
			case PC:
				{
				alt15=6;
				}
				break;
			case LAT:
				{
				alt15=7;
				}
				break;
			case INT1:
				{
				alt15=8;
				}
				break;
			case DBL:
				{
				alt15=9;
				}
				break;
			case STRNG:
				{
				alt15=10;
				}
				break;
			default:
				NoViableAltException nvae =
					new NoViableAltException("", 15, 0, input);
				throw nvae;
			}
			switch (alt15) {
				case 1 :
					{
					match(input,BC,FOLLOW_BC_in_type755);
					retval.st = new StringTemplate();
					}
					break;
				case 2 :
					{
					match(input,FREQ,FOLLOW_FREQ_in_type765);
					retval.st = new StringTemplate();
					}
					break;
				case 3 :
					{
					match(input,WDS,FOLLOW_WDS_in_type775);
					retval.st = new StringTemplate();
					}
					break;
				case 4 :
					{
					match(input,BTS,FOLLOW_BTS_in_type785);
					retval.st = new StringTemplate();
					}
					break;
				case 5 :
					{
					match(input,AR,FOLLOW_AR_in_type795);
					retval.st = new StringTemplate();
					}
					break;
				case 6 :
					{
					match(input,PC,FOLLOW_PC_in_type805);
					retval.st = new StringTemplate();
					}
					break;
				case 7 :
					{
					match(input,LAT,FOLLOW_LAT_in_type815);
					retval.st = new StringTemplate();
					}
					break;
				case 8 :
					{
					match(input,INT1,FOLLOW_INT1_in_type825);
					retval.st = new StringTemplate();
					}
					break;
				case 9 :
					{
					match(input,DBL,FOLLOW_DBL_in_type835);
					retval.st = new StringTemplate();
					}
					break;
				case 10 :
					{
					match(input,STRNG,FOLLOW_STRNG_in_type845);
					retval.st = new StringTemplate();
					}
					break;

			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "type"


	public static class kws_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "kws"
	// kws : ( BANKCOUNT | FREQUENCY | NAME | WORDS | BITS | AREA | PORTCAPABILITY | LATENCY )
	public final algofiltertree.kws_return kws() throws RecognitionException {
		algofiltertree.kws_return retval = new algofiltertree.kws_return();
		retval.start = input.LT(1);

		try {
			// Eight keyword leaves, numbered in the order they are listed in the rule. Each is
			// consumed as a single node and yields an empty template.
			int alt16=8;
			switch ( input.LA(1) ) {
			case BANKCOUNT:
				{
				alt16=1;
				}
				break;
			case FREQUENCY:
				{
				alt16=2;
				}
				break;
			case NAME:
				{
				alt16=3;
				}
				break;
			case WORDS:
				{
				alt16=4;
				}
				break;
			case BITS:
				{
				alt16=5;
				}
				break;
			case AREA:
				{
				alt16=6;
				}
				break;
			case PORTCAPABILITY:
				{
				alt16=7;
				}
				break;
			case LATENCY:
				{
				alt16=8;
				}
				break;
			default:
				NoViableAltException nvae =
					new NoViableAltException("", 16, 0, input);
				throw nvae;
			}
			switch (alt16) {
				case 1 :
					{
					match(input,BANKCOUNT,FOLLOW_BANKCOUNT_in_kws869);
					retval.st = new StringTemplate();
					}
					break;
				case 2 :
					{
					match(input,FREQUENCY,FOLLOW_FREQUENCY_in_kws880);
					retval.st = new StringTemplate();
					}
					break;
				case 3 :
					{
					match(input,NAME,FOLLOW_NAME_in_kws891);
					retval.st = new StringTemplate();
					}
					break;
				case 4 :
					{
					match(input,WORDS,FOLLOW_WORDS_in_kws902);
					retval.st = new StringTemplate();
					}
					break;
				case 5 :
					{
					match(input,BITS,FOLLOW_BITS_in_kws913);
					retval.st = new StringTemplate();
					}
					break;
				case 6 :
					{
					match(input,AREA,FOLLOW_AREA_in_kws923);
					retval.st = new StringTemplate();
					}
					break;
				case 7 :
					{
					match(input,PORTCAPABILITY,FOLLOW_PORTCAPABILITY_in_kws933);
					retval.st = new StringTemplate();
					}
					break;
				case 8 :
					{
					match(input,LATENCY,FOLLOW_LATENCY_in_kws944);
					retval.st = new StringTemplate();
					}
					break;

			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "kws"


	public static class identifier_return extends TreeRuleReturnScope {
		public StringTemplate st;
		@Override
		public Object getTemplate() { return st; }
		@Override
		public String toString() { return st==null?null:st.toString(); }
	};


	// $ANTLR start "identifier"
	// identifier : ID -> identity(o={$ID.text})
	public final algofiltertree.identifier_return identifier() throws RecognitionException {
		// The only rule whose template carries data: it matches one ID leaf and renders it through
		// the "identity" template with attribute o.
		algofiltertree.identifier_return retval = new algofiltertree.identifier_return();
		retval.start = input.LT(1);

		CommonTree ID60=null;

		try {
			{
			// match returns the consumed node, cast to CommonTree so its text can be read. The
			// null check on ID60 below means a null node gives a null o attribute instead of an
			// exception.
			ID60=(CommonTree)match(input,ID,FOLLOW_ID_in_identifier959);
			StringTemplate st = templateLib.getInstanceOf("identity",
				new STAttrMap().put("o",  (ID60!=null?ID60.getText():null)));
			retval.st = st;
			}
		}

		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "identifier"


	public static final BitSet FOLLOW_ALGOFILTER_in_source_text45 = new BitSet(new long[]{0x0000000000000004L});
	/**
	 * Follow sets, one for each match or sub-rule call, named after the element and rule that use
	 * them. match and pushFollow hand them to the runtime so recovery knows which types may come
	 * next, so changing a rule's child order means changing its sets as well.
	 */
	public static final BitSet FOLLOW_ALGO_NAME_in_source_text48 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_identifier_in_source_text52 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_statement_in_source_text55 = new BitSet(new long[]{0x0000001000000108L,0x0000000000008008L});
	public static final BitSet FOLLOW_variable_definition_in_statement69 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_condition_statement_in_statement75 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_compound_statement_in_statement81 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_assertion_in_statement87 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_SCOPE_in_compound_statement99 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_statement_list_in_compound_statement101 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_statement_in_statement_list114 = new BitSet(new long[]{0x0000001000000102L,0x0000000000008008L});
	public static final BitSet FOLLOW_VAR_DEF_in_variable_definition126 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_type_in_variable_definition128 = new BitSet(new long[]{0x0000000800000000L});
	public static final BitSet FOLLOW_identifier_in_variable_definition130 = new BitSet(new long[]{0x0000000010000000L});
	public static final BitSet FOLLOW_expression_in_variable_definition132 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_IF_in_condition_statement146 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_conditionalExpression_in_condition_statement148 = new BitSet(new long[]{0x0000001000000100L,0x0000000000008008L});
	public static final BitSet FOLLOW_statement_in_condition_statement150 = new BitSet(new long[]{0x0000001000000108L,0x0000000000008008L});
	public static final BitSet FOLLOW_statement_in_condition_statement152 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_ASSERTION_in_assertion167 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_expression_in_assertion169 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_EXPRESSION_in_expression188 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_conditionalExpression_in_expression190 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_TERNARY_in_conditionalExpression210 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_logicalOrExpression_in_conditionalExpression212 = new BitSet(new long[]{0x0000000010000000L});
	public static final BitSet FOLLOW_expression_in_conditionalExpression214 = new BitSet(new long[]{0x0000000010000008L});
	public static final BitSet FOLLOW_expression_in_conditionalExpression216 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_LOR_in_logicalOrExpression231 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_logicalAndExpression_in_logicalOrExpression233 = new BitSet(new long[]{0x0000008000000000L});
	public static final BitSet FOLLOW_logicalAndExpression_in_logicalOrExpression235 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_LAND_in_logicalAndExpression248 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_inclusiveOrExpression_in_logicalAndExpression250 = new BitSet(new long[]{0x0000000000010000L});
	public static final BitSet FOLLOW_inclusiveOrExpression_in_logicalAndExpression252 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_BOR_in_inclusiveOrExpression265 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_exclusiveOrExpression_in_inclusiveOrExpression267 = new BitSet(new long[]{0x0000000000040000L});
	public static final BitSet FOLLOW_exclusiveOrExpression_in_inclusiveOrExpression269 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_BXOR_in_exclusiveOrExpression282 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_andExpression_in_exclusiveOrExpression284 = new BitSet(new long[]{0x0000000000000800L});
	public static final BitSet FOLLOW_andExpression_in_exclusiveOrExpression286 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_BAND_in_andExpression299 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_equalityExpression_in_andExpression301 = new BitSet(new long[]{0x0020000001000000L});
	public static final BitSet FOLLOW_equalityExpression_in_andExpression303 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_NOT_EQ_in_equalityExpression317 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_relationalExpression_in_equalityExpression319 = new BitSet(new long[]{0x0001100300000000L});
	public static final BitSet FOLLOW_relationalExpression_in_equalityExpression321 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_EQUAL_in_equalityExpression333 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_relationalExpression_in_equalityExpression335 = new BitSet(new long[]{0x0001100300000000L});
	public static final BitSet FOLLOW_relationalExpression_in_equalityExpression337 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_LT_in_relationalExpression354 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_shiftExpression_in_relationalExpression356 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000060L});
	public static final BitSet FOLLOW_shiftExpression_in_relationalExpression358 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_GT_in_relationalExpression375 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_shiftExpression_in_relationalExpression377 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000060L});
	public static final BitSet FOLLOW_shiftExpression_in_relationalExpression379 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_LE_in_relationalExpression396 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_shiftExpression_in_relationalExpression398 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000060L});
	public static final BitSet FOLLOW_shiftExpression_in_relationalExpression400 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_GE_in_relationalExpression417 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_shiftExpression_in_relationalExpression419 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000060L});
	public static final BitSet FOLLOW_shiftExpression_in_relationalExpression421 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_SL_in_shiftExpression440 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_additiveExpression_in_shiftExpression442 = new BitSet(new long[]{0x0202000000000000L});
	public static final BitSet FOLLOW_additiveExpression_in_shiftExpression444 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_SR_in_shiftExpression457 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_additiveExpression_in_shiftExpression459 = new BitSet(new long[]{0x0202000000000000L});
	public static final BitSet FOLLOW_additiveExpression_in_shiftExpression461 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_STAR_in_multiplicativeExpression478 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_unaryExpression_in_multiplicativeExpression480 = new BitSet(new long[]{0x0418020890005080L,0x0000000000022200L});
	public static final BitSet FOLLOW_unaryExpression_in_multiplicativeExpression482 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_DIV_in_multiplicativeExpression495 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_unaryExpression_in_multiplicativeExpression497 = new BitSet(new long[]{0x0418020890005080L,0x0000000000022200L});
	public static final BitSet FOLLOW_unaryExpression_in_multiplicativeExpression499 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_MOD_in_multiplicativeExpression512 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_unaryExpression_in_multiplicativeExpression514 = new BitSet(new long[]{0x0418020890005080L,0x0000000000022200L});
	public static final BitSet FOLLOW_unaryExpression_in_multiplicativeExpression516 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_PLUS_in_additiveExpression533 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_multiplicativeExpression_in_additiveExpression535 = new BitSet(new long[]{0x0004000000400000L,0x0000000000000080L});
	public static final BitSet FOLLOW_multiplicativeExpression_in_additiveExpression537 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_MINUS_in_additiveExpression551 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_multiplicativeExpression_in_additiveExpression553 = new BitSet(new long[]{0x0004000000400000L,0x0000000000000080L});
	public static final BitSet FOLLOW_multiplicativeExpression_in_additiveExpression555 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_UNARY_OP_in_unaryExpression576 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_MINUS_in_unaryExpression578 = new BitSet(new long[]{0x0418020890005080L,0x0000000000022200L});
	public static final BitSet FOLLOW_unaryExpression_in_unaryExpression580 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_UNARY_OP_in_unaryExpression591 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_PLUS_in_unaryExpression593 = new BitSet(new long[]{0x0418020890005080L,0x0000000000022200L});
	public static final BitSet FOLLOW_unaryExpression_in_unaryExpression595 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_unaryExpressionNotPlusMinus_in_unaryExpression605 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_UNARY_OP_in_unaryExpressionNotPlusMinus621 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_BNOT_in_unaryExpressionNotPlusMinus623 = new BitSet(new long[]{0x0418020890005080L,0x0000000000022200L});
	public static final BitSet FOLLOW_unaryExpression_in_unaryExpressionNotPlusMinus625 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_UNARY_OP_in_unaryExpressionNotPlusMinus636 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_LNOT_in_unaryExpressionNotPlusMinus638 = new BitSet(new long[]{0x0418020890005080L,0x0000000000022200L});
	public static final BitSet FOLLOW_unaryExpression_in_unaryExpressionNotPlusMinus640 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_primaryExpression_in_unaryExpressionNotPlusMinus650 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_STR_in_primaryExpression666 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_STRING_in_primaryExpression668 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_NO_in_primaryExpression681 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_INT_in_primaryExpression683 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_NO_in_primaryExpression696 = new BitSet(new long[]{0x0000000000000004L});
	public static final BitSet FOLLOW_FLOAT_in_primaryExpression698 = new BitSet(new long[]{0x0000000000000008L});
	public static final BitSet FOLLOW_identifier_in_primaryExpression709 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_kws_in_primaryExpression720 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_expression_in_primaryExpression731 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_BC_in_type755 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_FREQ_in_type765 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_WDS_in_type775 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_BTS_in_type785 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_AR_in_type795 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_PC_in_type805 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_LAT_in_type815 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_INT1_in_type825 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_DBL_in_type835 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_STRNG_in_type845 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_BANKCOUNT_in_kws869 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_FREQUENCY_in_kws880 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_NAME_in_kws891 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_WORDS_in_kws902 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_BITS_in_kws913 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_AREA_in_kws923 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_PORTCAPABILITY_in_kws933 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_LATENCY_in_kws944 = new BitSet(new long[]{0x0000000000000002L});
	/**
	 * Used only by the ID match in identifier.
	 */
	public static final BitSet FOLLOW_ID_in_identifier959 = new BitSet(new long[]{0x0000000000000002L});
}
