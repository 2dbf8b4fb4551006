/*
 * Parses a token stream of port capabilities into results kept on the parser: a list of PC values,
 * one per clause between OR tokens, and an optional PR read from a single type token just before
 * EOP. The entry rule expr calls pc for each clause. pc_ picks one of seventeen alternatives by
 * looking up to four tokens ahead, then reads the remaining optional NUM-led elements in a fixed
 * order, and each small rule turns its NUM text into an int. Elements that are left out reach the
 * PC constructor as 0. The recovery hooks throw, so any bad token ends the parse with a
 * RecognitionException.
 */
package com.lorravik.estimator.common;

import com.lorravik.estimator.common.PortCapability.PC;
import com.lorravik.estimator.common.PortCapability.PR;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Results live in instance fields, so one instance parses one expression. After expr returns,
 * getPcs holds the clauses in input order and getPr holds the type, or null when none was given.
 * Nothing resets pcs or pr. Running expr again on the same instance appends to the same list and
 * replaces pr only when the new input has a type token. Every decision compares LA values against
 * the int constants below, so those constants must agree with the token types in the TokenStream
 * the parser is given.
 */
public class PortCapabilityParser extends Parser {
    /**
     * Indexed by token type, so entry 4 is the name for A and entry 24 is '1P'. The first four
     * slots cover the runtime's reserved types 0 to 3. Error messages look names up through
     * getTokenNames. Inserting or reordering an entry without renumbering the constants below
     * would make reports name the wrong token.
     */
    public static final String[] tokenNames = new String[] {
            "<invalid>", "<EOR>", "<DOWN>", "<UP>", "A", "B", "C", "D", "DIGIT", "EOP", "H", "J", "K", "L", "M", "NOOP", "NUM", "OR", "R", "S", "U", "W", "WHITESPACE", "X", "'1P'", "'1PNADJ'", "'2P'", "'2PNADJ'", "'4P'", "'4PNADJ'", "'G'", "'P'", "'T'"
    };
    /**
     * End-of-stream type. expr never matches it, because parsing stops right after EOP. Any tokens
     * that follow EOP stay unread in the stream and raise no error.
     */
    public static final int EOF = -1;
    /**
     * T__24 to T__32 are the quoted literal tokens '1P' through 'T' in tokenNames order, so T__30,
     * T__31 and T__32 are 'G', 'P' and 'T'. They are numbered without gaps. Several checks depend
     * on that by testing the single range T__24..T__32 instead of nine equalities. A new literal
     * must keep the run contiguous, or those range tests will silently miss it.
     */
    public static final int T__24 = 24;
    public static final int T__25 = 25;
    public static final int T__26 = 26;
    public static final int T__27 = 27;
    public static final int T__28 = 28;
    public static final int T__29 = 29;
    public static final int T__30 = 30;
    public static final int T__31 = 31;
    public static final int T__32 = 32;
    /**
     * Single-letter tokens used as suffixes after a NUM inside a clause. A letter with no NUM
     * before it never starts a clause element. C and S can also stand alone as type tokens for pr.
     * That double use is why lookahead has to separate NUM C, a clause element, from a bare C, the
     * type.
     */
    public static final int A = 4;
    public static final int B = 5;
    public static final int C = 6;
    public static final int D = 7;
    public static final int DIGIT = 8;
    /**
     * End marker that expr requires after the last clause and the optional type. Input without it
     * fails with MismatchedTokenException from the last match in expr.
     */
    public static final int EOP = 9;
    public static final int H = 10;
    public static final int J = 11;
    public static final int K = 12;
    public static final int L = 13;
    public static final int M = 14;
    /**
     * A clause consisting of this single token yields a PC whose sixteen counts are all 0. It
     * cannot be combined with NUM elements in the same clause.
     */
    public static final int NOOP = 15;
    /**
     * NUM and OR are adjacent, 16 and 17, and several lookahead tests in pc_ accept either one
     * with the range NUM..OR. Renumbering one of them would break those tests without any compile
     * error. Every clause element begins with a NUM whose text is converted to an int.
     */
    public static final int NUM = 16;
    /**
     * Separator between clauses. expr loops on it, and every OR must be followed by a complete
     * clause.
     */
    public static final int OR = 17;
    public static final int R = 18;
    public static final int S = 19;
    public static final int U = 20;
    public static final int W = 21;
    public static final int WHITESPACE = 22;
    /**
     * X appears only inside xm and xs, always between a NUM and an M or S. pc_ therefore needs a
     * third token of lookahead to tell those two elements apart.
     */
    public static final int X = 23;

    // delegates
    public Parser[] getDelegates() {
        // Returns a fresh empty array on each call. This parser has no delegate parsers, so there
        // is nothing to forward rules to.
        return new Parser[]{};
    }

    /**
     * Convenience form that creates fresh shared state. Use the two-argument constructor to give
     * several recognizers one RecognizerSharedState.
     */
    public PortCapabilityParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }

    /**
     * The state object holds the follow-set stack that every rule below pushes and pops through
     * _fsp, plus the error-recovery flag. Two parses running at once on one state would push and
     * pop the same stack.
     */
    public PortCapabilityParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
    }

    /**
     * Returns the shared static array itself, not a copy. A caller that writes into it changes the
     * names for every instance.
     */
    public String[] getTokenNames() {
        return PortCapabilityParser.tokenNames;
    }

    /**
     * Fixed grammar name handed to the runtime when it asks. It is a constant and is not read from
     * any file.
     */
    public String getGrammarFileName() {
        return "PortCapability.g";
    }


    /**
     * Throws MismatchedTokenException at once, built from the expected type ttype and the current
     * input position. The follow argument is ignored, so no resynchronizing by skipping tokens
     * ever happens.
     */
    protected void mismatch(final IntStream input, final int ttype, final BitSet follow)
            throws RecognitionException {
        throw new MismatchedTokenException(ttype, input);
    }

    /**
     * Rethrows the incoming exception unchanged. A failed set match therefore keeps its original
     * type and position instead of being turned into a recovered token.
     */
    public Object recoverFromMismatchedSet(final IntStream input, final RecognitionException e,
                                           final BitSet follow) throws RecognitionException {
        throw e;
    }

    /**
     * match calls this when LA(1) differs from the expected type. Throwing here disables the
     * runtime's single-token insertion and deletion. For example, with the tokens NUM M C and no
     * EOP, the last match in expr throws instead of pretending an EOP was present and returning a
     * half-checked result.
     */
    protected Object recoverFromMismatchedToken(final IntStream input, final int ttype, final BitSet follow)
            throws RecognitionException {
        throw new MismatchedTokenException(ttype, input);
    }

    /*
     Parser start
	 */

    List<PC> pcs = new ArrayList<>();

    /**
     * Returns the live list in the order the clauses appeared. Only pc adds to it, one entry per
     * clause that parsed completely, and it is empty before expr runs. If expr throws partway, the
     * list still holds the clauses parsed before the failure.
     */
    List<PC> getPcs() {
        return pcs;
    }

    /**
     * Stays null unless a type token was read. It is assigned only after prt consumes a token and
     * PR.fromId returns, so a parse that fails earlier leaves any previous value in place.
     */
    PR pr = null;

    /**
     * Null means the expression went straight from its last clause to EOP.
     */
    PR getPr() {
        return pr;
    }


    // $ANTLR start "expr"
    // expr : pc ( OR pc )* ( pr )? EOP ;
    public final void expr() throws RecognitionException {
        // Entry rule. It reads one mandatory clause, then further clauses each preceded by OR,
        // then an optional type, then EOP. For NUM M OR NUM D C EOP with NUM texts 2 and 1, it
        // calls pc twice, adding a PC with m 2 and a PC with d 1, then calls pr for C, then
        // matches EOP. The catch only rethrows, so every RecognitionException reaches the caller
        // unchanged.
        try {
            // ( pc ( OR pc )* ( pr )? EOP )
            // pc ( OR pc )* ( pr )? EOP
            {
                // Each sub-rule call is bracketed by pushFollow before it and _fsp-- after it. The
                // push records the tokens that may follow this call, and the pop removes them.
                // Dropping either half would leave the follow stack unbalanced for every later
                // call.
                this.pushFollow(PortCapabilityParser.FOLLOW_pc_in_expr322);
                // The first clause is mandatory. Input that starts with OR, a type token or EOP
                // fails inside pc_ with NoViableAltException, because pc_ accepts only NUM or NOOP
                // as a first token.
                this.pc();
                // Pops the entry pushed just above, reached only when pc returned normally.
                this.state._fsp--;
                // ( OR pc )*
                loop1: while (true) {
                    // Defaults to 2, which means leave the loop. Only an OR at LA(1) selects
                    // another round, so one token of lookahead is enough here.
                    int alt1 = 2;
                    final int LA1_0 = this.input.LA(1);

                    if (LA1_0 == PortCapabilityParser.OR)
                        alt1 = 1;
                    switch (alt1) {
                        case 1:
                        // OR pc
                        {
                            // Consumes the OR, after which a full clause must follow. A trailing
                            // OR, as in NUM M OR EOP, throws from pc_ because EOP cannot start a
                            // clause.
                            this.match(this.input, PortCapabilityParser.OR, PortCapabilityParser.FOLLOW_OR_in_expr325);
                            this.pushFollow(PortCapabilityParser.FOLLOW_pc_in_expr327);
                            // Each repeated clause goes through the same pc rule as the first one,
                            // so it is appended to pcs in reading order.
                            this.pc();
                            this.state._fsp--;

                        }
                        break;

                        default:
                            // Any token other than OR ends the clause list here, including invalid
                            // ones. Those are then judged by the type check and by the EOP match
                            // below.
                            break loop1;
                    }
                }

                // ( pr )?
                int alt2 = 2;
                // Type decision: C, S or any literal from '1P' to 'T' starts the optional type. A
                // C or S seen here cannot be a clause element, because pc_ accepts C or S only as
                // the token right after a NUM, and the clauses have already been consumed.
                final int LA2_0 = this.input.LA(1);

                // For example, NUM M '4P' EOP makes LA2_0 equal T__28, which lies inside the
                // literal range, so pr runs and reads '4P' as the type.
                if (LA2_0 == PortCapabilityParser.C || LA2_0 == PortCapabilityParser.S || LA2_0 >= PortCapabilityParser.T__24 && LA2_0 <= PortCapabilityParser.T__32)
                    alt2 = 1;
                switch (alt2) {
                    case 1:
                    // pr
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_pr_in_expr331);
                        // Reads exactly one type token. A second type token, as in C S EOP, makes
                        // the EOP match below fail at S.
                        this.pr();
                        this.state._fsp--;

                    }
                    break;

                }

                // EOP is required even when no type was given. Nothing after EOP is examined.
                this.match(this.input, PortCapabilityParser.EOP, PortCapabilityParser.FOLLOW_EOP_in_expr335);
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return;
    }

    // $ANTLR end "expr"


    // $ANTLR start "pc"
    // pc : pc_ ;
    public final void pc() throws RecognitionException {
        // Thin adapter between expr and pc_. It stores the PC that pc_ returns into pcs, so expr
        // itself never touches the list.
        PC pc_return = null;
        try {
            // ( pc_ )
            // pc_
            {
                this.pushFollow(PortCapabilityParser.FOLLOW_pc__in_pc345);
                pc_return = this.pc_();
                this.state._fsp--;

                // Reached only when pc_ returned normally, so a clause that fails midway adds
                // nothing. On success the value is not null, because every case of pc_'s final
                // switch assigns it.
                this.pcs.add(pc_return);
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return;
    }

    // $ANTLR end "pc"


    // $ANTLR start "pr"
    // pr : pr_ ;
    public final void pr() throws RecognitionException {
        // Same adapter role for the type: pr_ converts the token, and this method records the
        // result in the pr field.
        PR pr_return = null;
        try {
            // ( pr_ )
            // pr_
            {
                this.pushFollow(PortCapabilityParser.FOLLOW_pr__in_pr358);
                pr_return = this.pr_();
                this.state._fsp--;

                // Overwrites any earlier value. That only matters when the same instance runs expr
                // more than once.
                this.pr = pr_return;
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return;
    }

    // $ANTLR end "pr"


    // $ANTLR start "pc_"
    // pc_ returns [ PC value ] : ( xm ( xs )? ( r )? ( rw )? ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( xs ) ( r )? ( rw )? ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( r ) ( rw )? ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( rw ) ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( rwj ) ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( w ) ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( ru ) ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( m ) ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( d ) ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( k ) ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( l ) ( c )? ( a )? ( j )? ( b )? ( hu )? | ( c ) ( a )? ( j )? ( b )? ( hu )? | ( a ) ( j )? ( b )? ( hu )? | ( b ) ( hu )? | ( hu ) | NOOP );
    public final PC pc_() throws RecognitionException {
        // Assigned by exactly one case of the switch below before the method returns.
        PC value = null;

        // One local per element per alternative. The digit suffix is the alternative number, so
        // xm1 to hu1 belong to the xm-led alternative and hu16 to the hu-only one. Each starts at
        // 0, and 0 is what reaches the PC constructor when an optional element is absent. An
        // element written with NUM text 0 and a missing element therefore give the same PC.
        int xm1 = 0;
        int xs1 = 0;
        int r1 = 0;
        int rw1 = 0;
        int rwj1 = 0;
        int w1 = 0;
        int ru1 = 0;
        int m1 = 0;
        int d1 = 0;
        int k1 = 0;
        int l1 = 0;
        int c1 = 0;
        int a1 = 0;
        int j1 = 0;
        int b1 = 0;
        int hu1 = 0;
        int xs2 = 0;
        int r2 = 0;
        int rw2 = 0;
        int rwj2 = 0;
        int w2 = 0;
        int ru2 = 0;
        int m2 = 0;
        int d2 = 0;
        int k2 = 0;
        int l2 = 0;
        int c2 = 0;
        int a2 = 0;
        int j2 = 0;
        int b2 = 0;
        int hu2 = 0;
        int r3 = 0;
        int rw3 = 0;
        int rwj3 = 0;
        int w3 = 0;
        int ru3 = 0;
        int m3 = 0;
        int d3 = 0;
        int k3 = 0;
        int l3 = 0;
        int c3 = 0;
        int a3 = 0;
        int j3 = 0;
        int b3 = 0;
        int hu3 = 0;
        int rw4 = 0;
        int rwj4 = 0;
        int w4 = 0;
        int ru4 = 0;
        int m4 = 0;
        int d4 = 0;
        int k4 = 0;
        int l4 = 0;
        int c4 = 0;
        int a4 = 0;
        int j4 = 0;
        int b4 = 0;
        int hu4 = 0;
        int rwj5 = 0;
        int w5 = 0;
        int ru5 = 0;
        int m5 = 0;
        int d5 = 0;
        int k5 = 0;
        int l5 = 0;
        int c5 = 0;
        int a5 = 0;
        int j5 = 0;
        int b5 = 0;
        int hu5 = 0;
        int w6 = 0;
        int ru6 = 0;
        int m6 = 0;
        int d6 = 0;
        int k6 = 0;
        int l6 = 0;
        int c6 = 0;
        int a6 = 0;
        int j6 = 0;
        int b6 = 0;
        int hu6 = 0;
        int ru7 = 0;
        int m7 = 0;
        int d7 = 0;
        int k7 = 0;
        int l7 = 0;
        int c7 = 0;
        int a7 = 0;
        int j7 = 0;
        int b7 = 0;
        int hu7 = 0;
        int m8 = 0;
        int d8 = 0;
        int k8 = 0;
        int l8 = 0;
        int c8 = 0;
        int a8 = 0;
        int j8 = 0;
        int b8 = 0;
        int hu8 = 0;
        int d9 = 0;
        int k9 = 0;
        int l9 = 0;
        int c9 = 0;
        int a9 = 0;
        int j9 = 0;
        int b9 = 0;
        int hu9 = 0;
        int k10 = 0;
        int l10 = 0;
        int c10 = 0;
        int a10 = 0;
        int j10 = 0;
        int b10 = 0;
        int hu10 = 0;
        int l11 = 0;
        int c11 = 0;
        int a11 = 0;
        int j11 = 0;
        int b11 = 0;
        int hu11 = 0;
        int c12 = 0;
        int a12 = 0;
        int j12 = 0;
        int b12 = 0;
        int hu12 = 0;
        int a13 = 0;
        int j13 = 0;
        int b13 = 0;
        int hu13 = 0;
        int j14 = 0;
        int b14 = 0;
        int hu14 = 0;
        int b15 = 0;
        int hu15 = 0;
        int hu16 = 0;

        // Decision first, action second. The nested ifs below only inspect tokens with LA and
        // consume nothing, and they fix alt129 to one of 17 alternatives. The switch that follows
        // then consumes tokens for that one alternative only.
        try {
            // ( xm ( xs )? ( r )? ( rw )? ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( xs ) ( r )? ( rw )? ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( r ) ( rw )? ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( rw ) ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( rwj ) ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( w ) ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( ru ) ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( m ) ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( d ) ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( k ) ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )? | ( l ) ( c )? ( a )? ( j )? ( b )? ( hu )? | ( c ) ( a )? ( j )? ( b )? ( hu )? | ( a ) ( j )? ( b )? ( hu )? | ( b ) ( hu )? | ( hu ) | NOOP )
            int alt129 = 17;
            // A clause must begin with NUM or NOOP. Anything else, such as a bare letter or OR,
            // takes the final else and throws NoViableAltException without consuming input.
            final int LA129_0 = this.input.LA(1);

            // When the clause starts with NUM, the second token names the leading element. LA(2)
            // picks single-letter alternatives directly: NUM C goes to alternative 12, NUM B to
            // 15, NUM H to 16, NUM M to 8.
            if (LA129_0 == PortCapabilityParser.NUM) {
                final int LA129_1 = this.input.LA(2);

                // X alone cannot tell xm from xs, so LA(3) decides. NUM X M is alternative 1 and
                // NUM X S is alternative 2.
                if (LA129_1 == PortCapabilityParser.X) {
                    final int LA129_2 = this.input.LA(3);

                    if (LA129_2 == PortCapabilityParser.M)
                        alt129 = 1;
                    else if (LA129_2 == PortCapabilityParser.S)
                        alt129 = 2;
                    else {
                        // NUM X followed by anything other than M or S matches neither element, so
                        // the clause is rejected here before any token is consumed.
                        final NoViableAltException nvae = new NoViableAltException("", 123, 3, this.input);

                        throw nvae;
                    }
                } else if (LA129_1 == PortCapabilityParser.C)
                    alt129 = 12;
                else if (LA129_1 == PortCapabilityParser.B)
                    alt129 = 15;
                else if (LA129_1 == PortCapabilityParser.H)
                    alt129 = 16;
                else if (LA129_1 == PortCapabilityParser.J)
                    alt129 = 14;
                else if (LA129_1 == PortCapabilityParser.M)
                    alt129 = 8;
                else if (LA129_1 == PortCapabilityParser.L)
                    alt129 = 11;
                else if (LA129_1 == PortCapabilityParser.D)
                    alt129 = 9;
                else if (LA129_1 == PortCapabilityParser.K)
                    alt129 = 10;
                else if (LA129_1 == PortCapabilityParser.A)
                    alt129 = 13;
                else if (LA129_1 == PortCapabilityParser.R) {
                    // R is shared by r, rw, rwj and ru, so LA(3), and sometimes LA(4), separates
                    // them. U after R means ru, alternative 7. A token that may follow a finished
                    // element means a bare r, alternative 3. W needs one more token of lookahead.
                    switch (this.input.LA(3)) {
                        case PortCapabilityParser.W:
                            final int LA129_14 = this.input.LA(4);

                            // NUM R W J is rwj, alternative 5. NUM R W followed by EOP, NUM, OR or
                            // a type token makes the W end an rw element, alternative 4. For NUM R
                            // W NUM M with NUM texts 3 and 2, the clause becomes rw 3 followed by
                            // m 2.
                            if (LA129_14 == PortCapabilityParser.J)
                                alt129 = 5;
                            else if (LA129_14 == PortCapabilityParser.EOP || LA129_14 == PortCapabilityParser.NUM || LA129_14 == PortCapabilityParser.OR || LA129_14 == PortCapabilityParser.S || LA129_14 == PortCapabilityParser.C || LA129_14 >= PortCapabilityParser.T__24 && LA129_14 <= PortCapabilityParser.T__32)
                                alt129 = 4;
                            else {
                                // NUM R W followed by anything else, such as a letter, fits
                                // neither rw nor rwj and is rejected before consuming.
                                final NoViableAltException nvae = new NoViableAltException("", 123, 17, this.input);

                                throw nvae;
                            }
                            break;
                        case PortCapabilityParser.U:
                            alt129 = 7;
                            break;
                        // These are exactly the tokens that may come right after a finished
                        // element: another element's NUM, OR for the next clause, a type token, or
                        // EOP. NUM R followed by one of them is a plain r. For example, NUM R OR
                        // with NUM text 4 gives r 4, and the OR then starts the next clause in
                        // expr.
                        case PortCapabilityParser.EOP:
                        case PortCapabilityParser.NUM:
                        case PortCapabilityParser.OR:
                        case PortCapabilityParser.S:
                        case PortCapabilityParser.C:
                        case PortCapabilityParser.T__24:
                        case PortCapabilityParser.T__25:
                        case PortCapabilityParser.T__26:
                        case PortCapabilityParser.T__27:
                        case PortCapabilityParser.T__28:
                        case PortCapabilityParser.T__29:
                        case PortCapabilityParser.T__30:
                        case PortCapabilityParser.T__31:
                        case PortCapabilityParser.T__32:
                            alt129 = 3;
                            break;
                        default:
                            // NUM R followed by a token outside every listed case, for example NUM
                            // R M, is rejected because M never comes directly after R.
                            final NoViableAltException nvae =
                                    new NoViableAltException("", 123, 4, this.input);

                            throw nvae;
                    }
                } else if (LA129_1 == PortCapabilityParser.W)
                    alt129 = 6;
                else {
                    // NUM followed by a token that starts no element lands here. Examples are S,
                    // U, OR, EOP or a second NUM.
                    final NoViableAltException nvae = new NoViableAltException("", 123, 1, this.input);

                    throw nvae;
                }

            } else if (LA129_0 == PortCapabilityParser.NOOP)
                alt129 = 17;
            else {
                final NoViableAltException nvae = new NoViableAltException("", 123, 0, this.input);

                throw nvae;
            }
            // Each case reads its leading element unconditionally and then tries the later
            // elements strictly in the order xm, xs, r, rw, rwj, w, ru, m, d, k, l, c, a, j, b,
            // hu. Elements earlier than the leading one are never tried, so a clause must list its
            // elements in that order. NUM M NUM W fails: after m only d onward is checked, and the
            // leftover NUM is taken by the hu check.
            switch (alt129) {
                case 1:
                // xm ( xs )? ( r )? ( rw )? ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )?
                {
                    this.pushFollow(PortCapabilityParser.FOLLOW_xm_in_pc_376);
                    // Consumes NUM X M, all three of which the decision already saw. Only the int
                    // conversion of the NUM text can still throw here.
                    xm1 = this.xm();
                    this.state._fsp--;
                    // ( xs )?
                    int alt26 = 2;
                    final int LA26_0 = this.input.LA(1);

                    // Each optional check tests for NUM first and then looks at the suffix token,
                    // because every element begins with NUM. A NUM whose suffix does not fit is
                    // left for the next check in the order.
                    if (LA26_0 == PortCapabilityParser.NUM) {
                        final int LA26_1 = this.input.LA(2);

                        // NUM X is enough to commit to xs, since xm was already read and is not
                        // offered again. If the third token is M, as in a repeated xm, the S match
                        // inside xs throws at it.
                        if (LA26_1 == PortCapabilityParser.X)
                            alt26 = 1;
                    }
                    switch (alt26) {
                        case 1:
                        // xs
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_xs_in_pc_378);
                            xs1 = this.xs();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( r )?
                    int alt27 = 2;
                    final int LA27_0 = this.input.LA(1);

                    if (LA27_0 == PortCapabilityParser.NUM) {
                        final int LA27_1 = this.input.LA(2);

                        if (LA27_1 == PortCapabilityParser.R) {
                            final int LA27_2 = this.input.LA(3);

                            // A NUM R counts as r only when the token after R may follow a
                            // finished element. With NUM R NUM W and NUM texts 5 and 2, the third
                            // token is NUM, so r 5 is taken here and the w check later reads w 2.
                            // With NUM R W the test fails and the tokens are left for the rw or
                            // rwj check.
                            if (LA27_2 == PortCapabilityParser.C || LA27_2 == PortCapabilityParser.EOP || LA27_2 >= PortCapabilityParser.NUM && LA27_2 <= PortCapabilityParser.OR || LA27_2 == PortCapabilityParser.S || LA27_2 >= PortCapabilityParser.T__24 && LA27_2 <= PortCapabilityParser.T__32)
                                alt27 = 1;
                        }
                    }
                    switch (alt27) {
                        case 1:
                        // r
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_r_in_pc_381);
                            r1 = this.r();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( rw )?
                    int alt28 = 2;
                    final int LA28_0 = this.input.LA(1);

                    if (LA28_0 == PortCapabilityParser.NUM) {
                        final int LA28_1 = this.input.LA(2);

                        if (LA28_1 == PortCapabilityParser.R) {
                            final int LA28_2 = this.input.LA(3);

                            if (LA28_2 == PortCapabilityParser.W) {
                                final int LA28_3 = this.input.LA(4);

                                // The rw check needs four tokens: NUM R W plus a following token
                                // that may end an element. NUM R W J fails this test and falls
                                // through to the rwj check. That stops rw from swallowing the
                                // first three tokens of an rwj.
                                if (LA28_3 == PortCapabilityParser.C || LA28_3 == PortCapabilityParser.EOP || LA28_3 >= PortCapabilityParser.NUM && LA28_3 <= PortCapabilityParser.OR || LA28_3 == PortCapabilityParser.S || LA28_3 >= PortCapabilityParser.T__24 && LA28_3 <= PortCapabilityParser.T__32)
                                    alt28 = 1;
                            }
                        }
                    }
                    switch (alt28) {
                        case 1:
                        // rw
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_rw_in_pc_384);
                            rw1 = this.rw();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( rwj )?
                    int alt29 = 2;
                    final int LA29_0 = this.input.LA(1);

                    if (LA29_0 == PortCapabilityParser.NUM) {
                        final int LA29_1 = this.input.LA(2);

                        if (LA29_1 == PortCapabilityParser.R) {
                            final int LA29_2 = this.input.LA(3);

                            // rwj is chosen on NUM R W alone, without looking at J. Any NUM R W
                            // that could be rw was already taken by the check above, so what
                            // remains must be rwj, and a missing J makes the match inside rwj
                            // throw.
                            if (LA29_2 == PortCapabilityParser.W)
                                alt29 = 1;
                        }
                    }
                    switch (alt29) {
                        case 1:
                        // rwj
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_rwj_in_pc_387);
                            rwj1 = this.rwj();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( w )?
                    int alt30 = 2;
                    final int LA30_0 = this.input.LA(1);

                    if (LA30_0 == PortCapabilityParser.NUM) {
                        final int LA30_1 = this.input.LA(2);

                        // W straight after NUM can only be w. The W inside rw and rwj always
                        // follows R, so no deeper lookahead is needed here.
                        if (LA30_1 == PortCapabilityParser.W)
                            alt30 = 1;
                    }
                    switch (alt30) {
                        case 1:
                        // w
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_w_in_pc_390);
                            w1 = this.w();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( ru )?
                    int alt31 = 2;
                    final int LA31_0 = this.input.LA(1);

                    if (LA31_0 == PortCapabilityParser.NUM) {
                        final int LA31_1 = this.input.LA(2);

                        // ru is chosen on NUM R alone. Every NUM R that fits r, rw or rwj was
                        // consumed by the earlier checks, so a NUM R reaching this point must be
                        // followed by U. NUM R M, for instance, throws from the U match in ru.
                        if (LA31_1 == PortCapabilityParser.R)
                            alt31 = 1;
                    }
                    switch (alt31) {
                        case 1:
                        // ru
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_ru_in_pc_393);
                            ru1 = this.ru();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( m )?
                    int alt32 = 2;
                    final int LA32_0 = this.input.LA(1);

                    if (LA32_0 == PortCapabilityParser.NUM) {
                        final int LA32_1 = this.input.LA(2);

                        // From m to b each check is the same two-token test, NUM followed by the
                        // element's letter. These tests never compete with each other, because no
                        // two of these elements use the same letter.
                        if (LA32_1 == PortCapabilityParser.M)
                            alt32 = 1;
                    }
                    switch (alt32) {
                        case 1:
                        // m
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_m_in_pc_396);
                            m1 = this.m();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( d )?
                    int alt33 = 2;
                    final int LA33_0 = this.input.LA(1);

                    if (LA33_0 == PortCapabilityParser.NUM) {
                        final int LA33_1 = this.input.LA(2);

                        // With NUM X M NUM D and texts 1 and 6, every check before this one sees D
                        // at LA(2) and declines, so d takes 6 here.
                        if (LA33_1 == PortCapabilityParser.D)
                            alt33 = 1;
                    }
                    switch (alt33) {
                        case 1:
                        // d
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_d_in_pc_399);
                            d1 = this.d();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( k )?
                    int alt34 = 2;
                    final int LA34_0 = this.input.LA(1);

                    if (LA34_0 == PortCapabilityParser.NUM) {
                        final int LA34_1 = this.input.LA(2);

                        if (LA34_1 == PortCapabilityParser.K)
                            alt34 = 1;
                    }
                    switch (alt34) {
                        case 1:
                        // k
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_k_in_pc_402);
                            k1 = this.k();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( l )?
                    int alt35 = 2;
                    final int LA35_0 = this.input.LA(1);

                    if (LA35_0 == PortCapabilityParser.NUM) {
                        final int LA35_1 = this.input.LA(2);

                        if (LA35_1 == PortCapabilityParser.L)
                            alt35 = 1;
                    }
                    switch (alt35) {
                        case 1:
                        // l
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_l_in_pc_405);
                            l1 = this.l();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( c )?
                    int alt36 = 2;
                    final int LA36_0 = this.input.LA(1);

                    if (LA36_0 == PortCapabilityParser.NUM) {
                        final int LA36_1 = this.input.LA(2);

                        // The C tested here is the one right after a NUM. A C that follows a
                        // finished element with no NUM in between fails this test and is left for
                        // expr to read as the type.
                        if (LA36_1 == PortCapabilityParser.C)
                            alt36 = 1;
                    }
                    switch (alt36) {
                        case 1:
                        // c
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_408);
                            c1 = this.c();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( a )?
                    int alt37 = 2;
                    final int LA37_0 = this.input.LA(1);

                    if (LA37_0 == PortCapabilityParser.NUM) {
                        final int LA37_1 = this.input.LA(2);

                        if (LA37_1 == PortCapabilityParser.A)
                            alt37 = 1;
                    }
                    switch (alt37) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_411);
                            a1 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt38 = 2;
                    final int LA38_0 = this.input.LA(1);

                    if (LA38_0 == PortCapabilityParser.NUM) {
                        final int LA38_1 = this.input.LA(2);

                        // J right after NUM is the j element. The J that ends rwj was already
                        // consumed together with its R and W.
                        if (LA38_1 == PortCapabilityParser.J)
                            alt38 = 1;
                    }
                    switch (alt38) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_414);
                            j1 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt39 = 2;
                    final int LA39_0 = this.input.LA(1);

                    if (LA39_0 == PortCapabilityParser.NUM) {
                        final int LA39_1 = this.input.LA(2);

                        if (LA39_1 == PortCapabilityParser.B)
                            alt39 = 1;
                    }
                    switch (alt39) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_417);
                            b1 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt41 = 2;
                    final int LA41_0 = this.input.LA(1);

                    // hu is the last element, so any NUM still present is committed to hu without
                    // checking H. A NUM that no earlier check accepted, such as a repeated NUM M,
                    // therefore fails inside hu when H does not follow.
                    if (LA41_0 == PortCapabilityParser.NUM)
                        alt41 = 1;
                    switch (alt41) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_420);
                            hu1 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // Alternative 1 is the only one that can fill all sixteen PC fields. The
                    // argument order is xm, xs, r, rw, rwj, w, ru, m, d, k, l, c, a, j, b, hu. For
                    // NUM X M NUM M NUM H U with texts 2, 4 and 1, the call is PC(2, 0, 0, 0, 0,
                    // 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 1).
                    value = new PC(xm1, xs1, r1, rw1, rwj1, w1, ru1, m1, d1, k1, l1, c1,
                            a1, j1, b1, hu1);
                }
                break;
                case 2:
                // ( xs ) ( r )? ( rw )? ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )?
                {
                    // ( xs )
                    // xs
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_xs_in_pc_430);
                        // Leading xs. The decision already confirmed NUM X S, so these matches
                        // cannot fail, and no xm can appear in this clause.
                        xs2 = this.xs();
                        this.state._fsp--;

                    }

                    // ( r )?
                    int alt42 = 2;
                    final int LA42_0 = this.input.LA(1);

                    if (LA42_0 == PortCapabilityParser.NUM) {
                        final int LA42_1 = this.input.LA(2);

                        if (LA42_1 == PortCapabilityParser.R) {
                            final int LA42_2 = this.input.LA(3);

                            // From here on alternative 2 runs the same r-to-hu checks as
                            // alternative 1, with the same lookahead sets. What may follow each
                            // element does not depend on which element led the clause.
                            if (LA42_2 == PortCapabilityParser.C || LA42_2 == PortCapabilityParser.EOP || LA42_2 >= PortCapabilityParser.NUM && LA42_2 <= PortCapabilityParser.OR || LA42_2 == PortCapabilityParser.S || LA42_2 >= PortCapabilityParser.T__24 && LA42_2 <= PortCapabilityParser.T__32)
                                alt42 = 1;
                        }
                    }
                    switch (alt42) {
                        case 1:
                        // r
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_r_in_pc_433);
                            r2 = this.r();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( rw )?
                    int alt43 = 2;
                    final int LA43_0 = this.input.LA(1);

                    if (LA43_0 == PortCapabilityParser.NUM) {
                        final int LA43_1 = this.input.LA(2);

                        if (LA43_1 == PortCapabilityParser.R) {
                            final int LA43_2 = this.input.LA(3);

                            if (LA43_2 == PortCapabilityParser.W) {
                                final int LA43_3 = this.input.LA(4);

                                if (LA43_3 == PortCapabilityParser.C || LA43_3 == PortCapabilityParser.EOP || LA43_3 >= PortCapabilityParser.NUM && LA43_3 <= PortCapabilityParser.OR || LA43_3 == PortCapabilityParser.S || LA43_3 >= PortCapabilityParser.T__24 && LA43_3 <= PortCapabilityParser.T__32)
                                    alt43 = 1;
                            }
                        }
                    }
                    switch (alt43) {
                        case 1:
                        // rw
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_rw_in_pc_436);
                            rw2 = this.rw();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( rwj )?
                    int alt44 = 2;
                    final int LA44_0 = this.input.LA(1);

                    if (LA44_0 == PortCapabilityParser.NUM) {
                        final int LA44_1 = this.input.LA(2);

                        if (LA44_1 == PortCapabilityParser.R) {
                            final int LA44_2 = this.input.LA(3);

                            if (LA44_2 == PortCapabilityParser.W)
                                alt44 = 1;
                        }
                    }
                    switch (alt44) {
                        case 1:
                        // rwj
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_rwj_in_pc_439);
                            rwj2 = this.rwj();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( w )?
                    int alt45 = 2;
                    final int LA45_0 = this.input.LA(1);

                    if (LA45_0 == PortCapabilityParser.NUM) {
                        final int LA45_1 = this.input.LA(2);

                        if (LA45_1 == PortCapabilityParser.W)
                            alt45 = 1;
                    }
                    switch (alt45) {
                        case 1:
                        // w
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_w_in_pc_442);
                            w2 = this.w();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( ru )?
                    int alt46 = 2;
                    final int LA46_0 = this.input.LA(1);

                    if (LA46_0 == PortCapabilityParser.NUM) {
                        final int LA46_1 = this.input.LA(2);

                        if (LA46_1 == PortCapabilityParser.R)
                            alt46 = 1;
                    }
                    switch (alt46) {
                        case 1:
                        // ru
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_ru_in_pc_445);
                            ru2 = this.ru();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( m )?
                    int alt47 = 2;
                    final int LA47_0 = this.input.LA(1);

                    if (LA47_0 == PortCapabilityParser.NUM) {
                        final int LA47_1 = this.input.LA(2);

                        if (LA47_1 == PortCapabilityParser.M)
                            alt47 = 1;
                    }
                    switch (alt47) {
                        case 1:
                        // m
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_m_in_pc_448);
                            m2 = this.m();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( d )?
                    int alt48 = 2;
                    final int LA48_0 = this.input.LA(1);

                    if (LA48_0 == PortCapabilityParser.NUM) {
                        final int LA48_1 = this.input.LA(2);

                        if (LA48_1 == PortCapabilityParser.D)
                            alt48 = 1;
                    }
                    switch (alt48) {
                        case 1:
                        // d
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_d_in_pc_451);
                            d2 = this.d();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( k )?
                    int alt49 = 2;
                    final int LA49_0 = this.input.LA(1);

                    if (LA49_0 == PortCapabilityParser.NUM) {
                        final int LA49_1 = this.input.LA(2);

                        if (LA49_1 == PortCapabilityParser.K)
                            alt49 = 1;
                    }
                    switch (alt49) {
                        case 1:
                        // k
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_k_in_pc_454);
                            k2 = this.k();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( l )?
                    int alt50 = 2;
                    final int LA50_0 = this.input.LA(1);

                    if (LA50_0 == PortCapabilityParser.NUM) {
                        final int LA50_1 = this.input.LA(2);

                        if (LA50_1 == PortCapabilityParser.L)
                            alt50 = 1;
                    }
                    switch (alt50) {
                        case 1:
                        // l
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_l_in_pc_457);
                            l2 = this.l();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( c )?
                    int alt51 = 2;
                    final int LA51_0 = this.input.LA(1);

                    if (LA51_0 == PortCapabilityParser.NUM) {
                        final int LA51_1 = this.input.LA(2);

                        if (LA51_1 == PortCapabilityParser.C)
                            alt51 = 1;
                    }
                    switch (alt51) {
                        case 1:
                        // c
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_460);
                            c2 = this.c();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( a )?
                    int alt52 = 2;
                    final int LA52_0 = this.input.LA(1);

                    if (LA52_0 == PortCapabilityParser.NUM) {
                        final int LA52_1 = this.input.LA(2);

                        if (LA52_1 == PortCapabilityParser.A)
                            alt52 = 1;
                    }
                    switch (alt52) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_463);
                            a2 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt53 = 2;
                    final int LA53_0 = this.input.LA(1);

                    if (LA53_0 == PortCapabilityParser.NUM) {
                        final int LA53_1 = this.input.LA(2);

                        if (LA53_1 == PortCapabilityParser.J)
                            alt53 = 1;
                    }
                    switch (alt53) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_466);
                            j2 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt54 = 2;
                    final int LA54_0 = this.input.LA(1);

                    if (LA54_0 == PortCapabilityParser.NUM) {
                        final int LA54_1 = this.input.LA(2);

                        if (LA54_1 == PortCapabilityParser.B)
                            alt54 = 1;
                    }
                    switch (alt54) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_469);
                            b2 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt55 = 2;
                    final int LA55_0 = this.input.LA(1);

                    // After a leading xs, any NUM still unread at this point is treated as hu. NUM
                    // X S NUM X M therefore fails at the H match, because xm cannot follow xs.
                    if (LA55_0 == PortCapabilityParser.NUM)
                        alt55 = 1;
                    switch (alt55) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_472);
                            hu2 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // The first argument is fixed at 0 because this alternative has no xm. NUM X S
                    // alone with text 3 gives PC(0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).
                    value = new PC(0, xs2, r2, rw2, rwj2, w2, ru2, m2, d2, k2, l2, c2,
                            a2, j2, b2, hu2);
                }
                break;
                case 3:
                // ( r ) ( rw )? ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )?
                {
                    // ( r )
                    // r
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_r_in_pc_483);
                        // The decision chose a leading r only when R is followed by a token that
                        // may end an element. NUM R W and NUM R U therefore never reach this call.
                        r3 = this.r();
                        this.state._fsp--;

                    }

                    // ( rw )?
                    int alt56 = 2;
                    final int LA56_0 = this.input.LA(1);

                    if (LA56_0 == PortCapabilityParser.NUM) {
                        final int LA56_1 = this.input.LA(2);

                        if (LA56_1 == PortCapabilityParser.R) {
                            final int LA56_2 = this.input.LA(3);

                            if (LA56_2 == PortCapabilityParser.W) {
                                final int LA56_3 = this.input.LA(4);

                                // After a leading r, a second NUM R is tried as rw, then rwj, then
                                // ru. It is never taken as another r, because the r check does not
                                // appear again. NUM R NUM R EOP reaches the ru check and fails at
                                // the missing U.
                                if (LA56_3 == PortCapabilityParser.C || LA56_3 == PortCapabilityParser.EOP || LA56_3 >= PortCapabilityParser.NUM && LA56_3 <= PortCapabilityParser.OR || LA56_3 == PortCapabilityParser.S || LA56_3 >= PortCapabilityParser.T__24 && LA56_3 <= PortCapabilityParser.T__32)
                                    alt56 = 1;
                            }
                        }
                    }
                    switch (alt56) {
                        case 1:
                        // rw
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_rw_in_pc_486);
                            rw3 = this.rw();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( rwj )?
                    int alt57 = 2;
                    final int LA57_0 = this.input.LA(1);

                    if (LA57_0 == PortCapabilityParser.NUM) {
                        final int LA57_1 = this.input.LA(2);

                        if (LA57_1 == PortCapabilityParser.R) {
                            final int LA57_2 = this.input.LA(3);

                            if (LA57_2 == PortCapabilityParser.W)
                                alt57 = 1;
                        }
                    }
                    switch (alt57) {
                        case 1:
                        // rwj
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_rwj_in_pc_489);
                            rwj3 = this.rwj();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( w )?
                    int alt58 = 2;
                    final int LA58_0 = this.input.LA(1);

                    if (LA58_0 == PortCapabilityParser.NUM) {
                        final int LA58_1 = this.input.LA(2);

                        // With NUM R NUM W and texts 1 and 9, the rw and rwj checks decline
                        // because LA(2) is W rather than R, so w reads 9 here.
                        if (LA58_1 == PortCapabilityParser.W)
                            alt58 = 1;
                    }
                    switch (alt58) {
                        case 1:
                        // w
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_w_in_pc_492);
                            w3 = this.w();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( ru )?
                    int alt59 = 2;
                    final int LA59_0 = this.input.LA(1);

                    if (LA59_0 == PortCapabilityParser.NUM) {
                        final int LA59_1 = this.input.LA(2);

                        if (LA59_1 == PortCapabilityParser.R)
                            alt59 = 1;
                    }
                    switch (alt59) {
                        case 1:
                        // ru
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_ru_in_pc_495);
                            ru3 = this.ru();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( m )?
                    int alt60 = 2;
                    final int LA60_0 = this.input.LA(1);

                    if (LA60_0 == PortCapabilityParser.NUM) {
                        final int LA60_1 = this.input.LA(2);

                        if (LA60_1 == PortCapabilityParser.M)
                            alt60 = 1;
                    }
                    switch (alt60) {
                        case 1:
                        // m
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_m_in_pc_498);
                            m3 = this.m();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( d )?
                    int alt61 = 2;
                    final int LA61_0 = this.input.LA(1);

                    if (LA61_0 == PortCapabilityParser.NUM) {
                        final int LA61_1 = this.input.LA(2);

                        if (LA61_1 == PortCapabilityParser.D)
                            alt61 = 1;
                    }
                    switch (alt61) {
                        case 1:
                        // d
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_d_in_pc_501);
                            d3 = this.d();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( k )?
                    int alt62 = 2;
                    final int LA62_0 = this.input.LA(1);

                    if (LA62_0 == PortCapabilityParser.NUM) {
                        final int LA62_1 = this.input.LA(2);

                        if (LA62_1 == PortCapabilityParser.K)
                            alt62 = 1;
                    }
                    switch (alt62) {
                        case 1:
                        // k
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_k_in_pc_504);
                            k3 = this.k();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( l )?
                    int alt63 = 2;
                    final int LA63_0 = this.input.LA(1);

                    if (LA63_0 == PortCapabilityParser.NUM) {
                        final int LA63_1 = this.input.LA(2);

                        if (LA63_1 == PortCapabilityParser.L)
                            alt63 = 1;
                    }
                    switch (alt63) {
                        case 1:
                        // l
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_l_in_pc_507);
                            l3 = this.l();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( c )?
                    int alt64 = 2;
                    final int LA64_0 = this.input.LA(1);

                    if (LA64_0 == PortCapabilityParser.NUM) {
                        final int LA64_1 = this.input.LA(2);

                        if (LA64_1 == PortCapabilityParser.C)
                            alt64 = 1;
                    }
                    switch (alt64) {
                        case 1:
                        // c
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_510);
                            c3 = this.c();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( a )?
                    int alt65 = 2;
                    final int LA65_0 = this.input.LA(1);

                    if (LA65_0 == PortCapabilityParser.NUM) {
                        final int LA65_1 = this.input.LA(2);

                        if (LA65_1 == PortCapabilityParser.A)
                            alt65 = 1;
                    }
                    switch (alt65) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_513);
                            a3 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt66 = 2;
                    final int LA66_0 = this.input.LA(1);

                    if (LA66_0 == PortCapabilityParser.NUM) {
                        final int LA66_1 = this.input.LA(2);

                        if (LA66_1 == PortCapabilityParser.J)
                            alt66 = 1;
                    }
                    switch (alt66) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_516);
                            j3 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt67 = 2;
                    final int LA67_0 = this.input.LA(1);

                    if (LA67_0 == PortCapabilityParser.NUM) {
                        final int LA67_1 = this.input.LA(2);

                        if (LA67_1 == PortCapabilityParser.B)
                            alt67 = 1;
                    }
                    switch (alt67) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_519);
                            b3 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt68 = 2;
                    final int LA68_0 = this.input.LA(1);

                    if (LA68_0 == PortCapabilityParser.NUM)
                        alt68 = 1;
                    switch (alt68) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_522);
                            hu3 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // xm and xs are 0 in this alternative. NUM R NUM D with texts 6 and 2 gives
                    // PC(0, 0, 6, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0).
                    value = new PC(0, 0, r3, rw3, rwj3, w3, ru3, m3, d3, k3, l3, c3,
                            a3, j3, b3, hu3);
                }
                break;
                case 4:
                // ( rw ) ( rwj )? ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )?
                {
                    // ( rw )
                    // rw
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_rw_in_pc_537);
                        // The decision saw NUM R W followed by a token that may end an element, so
                        // rw consumes exactly those three tokens and leaves the next one unread.
                        rw4 = this.rw();
                        this.state._fsp--;

                    }

                    // ( rwj )?
                    int alt69 = 2;
                    final int LA69_0 = this.input.LA(1);

                    if (LA69_0 == PortCapabilityParser.NUM) {
                        final int LA69_1 = this.input.LA(2);

                        if (LA69_1 == PortCapabilityParser.R) {
                            final int LA69_2 = this.input.LA(3);

                            // An rwj after a leading rw is committed as soon as NUM R W appears.
                            // NUM R W NUM R W NUM fails at the J match, because a second rw is not
                            // offered once rw has led the clause.
                            if (LA69_2 == PortCapabilityParser.W)
                                alt69 = 1;
                        }
                    }
                    switch (alt69) {
                        case 1:
                        // rwj
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_rwj_in_pc_540);
                            rwj4 = this.rwj();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( w )?
                    int alt70 = 2;
                    final int LA70_0 = this.input.LA(1);

                    if (LA70_0 == PortCapabilityParser.NUM) {
                        final int LA70_1 = this.input.LA(2);

                        // After rw, a NUM W is still accepted as w, since w comes later than rw
                        // and rwj in the order.
                        if (LA70_1 == PortCapabilityParser.W)
                            alt70 = 1;
                    }
                    switch (alt70) {
                        case 1:
                        // w
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_w_in_pc_543);
                            w4 = this.w();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( ru )?
                    int alt71 = 2;
                    final int LA71_0 = this.input.LA(1);

                    if (LA71_0 == PortCapabilityParser.NUM) {
                        final int LA71_1 = this.input.LA(2);

                        if (LA71_1 == PortCapabilityParser.R)
                            alt71 = 1;
                    }
                    switch (alt71) {
                        case 1:
                        // ru
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_ru_in_pc_546);
                            ru4 = this.ru();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( m )?
                    int alt72 = 2;
                    final int LA72_0 = this.input.LA(1);

                    if (LA72_0 == PortCapabilityParser.NUM) {
                        final int LA72_1 = this.input.LA(2);

                        if (LA72_1 == PortCapabilityParser.M)
                            alt72 = 1;
                    }
                    switch (alt72) {
                        case 1:
                        // m
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_m_in_pc_549);
                            m4 = this.m();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( d )?
                    int alt73 = 2;
                    final int LA73_0 = this.input.LA(1);

                    if (LA73_0 == PortCapabilityParser.NUM) {
                        final int LA73_1 = this.input.LA(2);

                        if (LA73_1 == PortCapabilityParser.D)
                            alt73 = 1;
                    }
                    switch (alt73) {
                        case 1:
                        // d
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_d_in_pc_552);
                            d4 = this.d();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( k )?
                    int alt74 = 2;
                    final int LA74_0 = this.input.LA(1);

                    if (LA74_0 == PortCapabilityParser.NUM) {
                        final int LA74_1 = this.input.LA(2);

                        if (LA74_1 == PortCapabilityParser.K)
                            alt74 = 1;
                    }
                    switch (alt74) {
                        case 1:
                        // k
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_k_in_pc_555);
                            k4 = this.k();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( l )?
                    int alt75 = 2;
                    final int LA75_0 = this.input.LA(1);

                    if (LA75_0 == PortCapabilityParser.NUM) {
                        final int LA75_1 = this.input.LA(2);

                        if (LA75_1 == PortCapabilityParser.L)
                            alt75 = 1;
                    }
                    switch (alt75) {
                        case 1:
                        // l
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_l_in_pc_558);
                            l4 = this.l();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( c )?
                    int alt76 = 2;
                    final int LA76_0 = this.input.LA(1);

                    if (LA76_0 == PortCapabilityParser.NUM) {
                        final int LA76_1 = this.input.LA(2);

                        if (LA76_1 == PortCapabilityParser.C)
                            alt76 = 1;
                    }
                    switch (alt76) {
                        case 1:
                        // c
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_561);
                            c4 = this.c();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( a )?
                    int alt77 = 2;
                    final int LA77_0 = this.input.LA(1);

                    if (LA77_0 == PortCapabilityParser.NUM) {
                        final int LA77_1 = this.input.LA(2);

                        if (LA77_1 == PortCapabilityParser.A)
                            alt77 = 1;
                    }
                    switch (alt77) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_564);
                            a4 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt78 = 2;
                    final int LA78_0 = this.input.LA(1);

                    if (LA78_0 == PortCapabilityParser.NUM) {
                        final int LA78_1 = this.input.LA(2);

                        if (LA78_1 == PortCapabilityParser.J)
                            alt78 = 1;
                    }
                    switch (alt78) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_567);
                            j4 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt79 = 2;
                    final int LA79_0 = this.input.LA(1);

                    if (LA79_0 == PortCapabilityParser.NUM) {
                        final int LA79_1 = this.input.LA(2);

                        if (LA79_1 == PortCapabilityParser.B)
                            alt79 = 1;
                    }
                    switch (alt79) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_570);
                            b4 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt80 = 2;
                    final int LA80_0 = this.input.LA(1);

                    if (LA80_0 == PortCapabilityParser.NUM)
                        alt80 = 1;
                    switch (alt80) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_573);
                            hu4 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // Three leading zeros stand for xm, xs and r. NUM R W NUM J with texts 2 and 1
                    // gives PC(0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0).
                    value = new PC(0, 0, 0, rw4, rwj4, w4, ru4, m4, d4, k4, l4, c4,
                            a4, j4, b4, hu4);
                }
                break;
                case 5:
                // ( rwj ) ( w )? ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )?
                {
                    // ( rwj )
                    // rwj
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_rwj_in_pc_592);
                        // Consumes all four tokens NUM R W J, which the decision's LA(4) test
                        // already confirmed.
                        rwj5 = this.rwj();
                        this.state._fsp--;

                    }

                    // ( w )?
                    int alt81 = 2;
                    final int LA81_0 = this.input.LA(1);

                    if (LA81_0 == PortCapabilityParser.NUM) {
                        final int LA81_1 = this.input.LA(2);

                        if (LA81_1 == PortCapabilityParser.W)
                            alt81 = 1;
                    }
                    switch (alt81) {
                        case 1:
                        // w
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_w_in_pc_595);
                            w5 = this.w();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( ru )?
                    int alt82 = 2;
                    final int LA82_0 = this.input.LA(1);

                    if (LA82_0 == PortCapabilityParser.NUM) {
                        final int LA82_1 = this.input.LA(2);

                        // After rwj, NUM R can only mean ru, since r, rw and rwj all come earlier
                        // in the order. NUM R W J NUM R U with texts 5 and 2 gives rwj 5 and ru 2.
                        if (LA82_1 == PortCapabilityParser.R)
                            alt82 = 1;
                    }
                    switch (alt82) {
                        case 1:
                        // ru
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_ru_in_pc_598);
                            ru5 = this.ru();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( m )?
                    int alt83 = 2;
                    final int LA83_0 = this.input.LA(1);

                    if (LA83_0 == PortCapabilityParser.NUM) {
                        final int LA83_1 = this.input.LA(2);

                        if (LA83_1 == PortCapabilityParser.M)
                            alt83 = 1;
                    }
                    switch (alt83) {
                        case 1:
                        // m
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_m_in_pc_601);
                            m5 = this.m();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( d )?
                    int alt84 = 2;
                    final int LA84_0 = this.input.LA(1);

                    if (LA84_0 == PortCapabilityParser.NUM) {
                        final int LA84_1 = this.input.LA(2);

                        if (LA84_1 == PortCapabilityParser.D)
                            alt84 = 1;
                    }
                    switch (alt84) {
                        case 1:
                        // d
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_d_in_pc_604);
                            d5 = this.d();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( k )?
                    int alt85 = 2;
                    final int LA85_0 = this.input.LA(1);

                    if (LA85_0 == PortCapabilityParser.NUM) {
                        final int LA85_1 = this.input.LA(2);

                        if (LA85_1 == PortCapabilityParser.K)
                            alt85 = 1;
                    }
                    switch (alt85) {
                        case 1:
                        // k
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_k_in_pc_607);
                            k5 = this.k();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( l )?
                    int alt86 = 2;
                    final int LA86_0 = this.input.LA(1);

                    if (LA86_0 == PortCapabilityParser.NUM) {
                        final int LA86_1 = this.input.LA(2);

                        if (LA86_1 == PortCapabilityParser.L)
                            alt86 = 1;
                    }
                    switch (alt86) {
                        case 1:
                        // l
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_l_in_pc_610);
                            l5 = this.l();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( c )?
                    int alt87 = 2;
                    final int LA87_0 = this.input.LA(1);

                    if (LA87_0 == PortCapabilityParser.NUM) {
                        final int LA87_1 = this.input.LA(2);

                        if (LA87_1 == PortCapabilityParser.C)
                            alt87 = 1;
                    }
                    switch (alt87) {
                        case 1:
                        // c
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_613);
                            c5 = this.c();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( a )?
                    int alt88 = 2;
                    final int LA88_0 = this.input.LA(1);

                    if (LA88_0 == PortCapabilityParser.NUM) {
                        final int LA88_1 = this.input.LA(2);

                        if (LA88_1 == PortCapabilityParser.A)
                            alt88 = 1;
                    }
                    switch (alt88) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_616);
                            a5 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt89 = 2;
                    final int LA89_0 = this.input.LA(1);

                    if (LA89_0 == PortCapabilityParser.NUM) {
                        final int LA89_1 = this.input.LA(2);

                        if (LA89_1 == PortCapabilityParser.J)
                            alt89 = 1;
                    }
                    switch (alt89) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_619);
                            j5 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt90 = 2;
                    final int LA90_0 = this.input.LA(1);

                    if (LA90_0 == PortCapabilityParser.NUM) {
                        final int LA90_1 = this.input.LA(2);

                        if (LA90_1 == PortCapabilityParser.B)
                            alt90 = 1;
                    }
                    switch (alt90) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_622);
                            b5 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt91 = 2;
                    final int LA91_0 = this.input.LA(1);

                    if (LA91_0 == PortCapabilityParser.NUM)
                        alt91 = 1;
                    switch (alt91) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_625);
                            hu5 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // NUM R W J alone with text 5 puts 5 in the fifth argument and 0 everywhere
                    // else.
                    value = new PC(0, 0, 0, 0, rwj5, w5, ru5, m5, d5, k5, l5, c5,
                            a5, j5, b5, hu5);
                }
                break;
                case 6:
                // ( w ) ( ru )? ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )?
                {
                    // ( w )
                    // w
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_w_in_pc_646);
                        // Leading w, chosen on NUM W. Because w precedes ru in the order, a
                        // following NUM R can only be ru: NUM W NUM R U with texts 2 and 1 yields
                        // w 2 and ru 1.
                        w6 = this.w();
                        this.state._fsp--;

                    }

                    // ( ru )?
                    int alt92 = 2;
                    final int LA92_0 = this.input.LA(1);

                    if (LA92_0 == PortCapabilityParser.NUM) {
                        final int LA92_1 = this.input.LA(2);

                        if (LA92_1 == PortCapabilityParser.R)
                            alt92 = 1;
                    }
                    switch (alt92) {
                        case 1:
                        // ru
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_ru_in_pc_649);
                            ru6 = this.ru();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( m )?
                    int alt93 = 2;
                    final int LA93_0 = this.input.LA(1);

                    if (LA93_0 == PortCapabilityParser.NUM) {
                        final int LA93_1 = this.input.LA(2);

                        // Once w has led the clause, a NUM M here is m, and anything from the
                        // xm-to-rwj group would reach the hu check and fail there.
                        if (LA93_1 == PortCapabilityParser.M)
                            alt93 = 1;
                    }
                    switch (alt93) {
                        case 1:
                        // m
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_m_in_pc_652);
                            m6 = this.m();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( d )?
                    int alt94 = 2;
                    final int LA94_0 = this.input.LA(1);

                    if (LA94_0 == PortCapabilityParser.NUM) {
                        final int LA94_1 = this.input.LA(2);

                        if (LA94_1 == PortCapabilityParser.D)
                            alt94 = 1;
                    }
                    switch (alt94) {
                        case 1:
                        // d
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_d_in_pc_655);
                            d6 = this.d();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( k )?
                    int alt95 = 2;
                    final int LA95_0 = this.input.LA(1);

                    if (LA95_0 == PortCapabilityParser.NUM) {
                        final int LA95_1 = this.input.LA(2);

                        if (LA95_1 == PortCapabilityParser.K)
                            alt95 = 1;
                    }
                    switch (alt95) {
                        case 1:
                        // k
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_k_in_pc_658);
                            k6 = this.k();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( l )?
                    int alt96 = 2;
                    final int LA96_0 = this.input.LA(1);

                    if (LA96_0 == PortCapabilityParser.NUM) {
                        final int LA96_1 = this.input.LA(2);

                        if (LA96_1 == PortCapabilityParser.L)
                            alt96 = 1;
                    }
                    switch (alt96) {
                        case 1:
                        // l
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_l_in_pc_661);
                            l6 = this.l();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( c )?
                    int alt97 = 2;
                    final int LA97_0 = this.input.LA(1);

                    if (LA97_0 == PortCapabilityParser.NUM) {
                        final int LA97_1 = this.input.LA(2);

                        if (LA97_1 == PortCapabilityParser.C)
                            alt97 = 1;
                    }
                    switch (alt97) {
                        case 1:
                        // c
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_664);
                            c6 = this.c();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( a )?
                    int alt98 = 2;
                    final int LA98_0 = this.input.LA(1);

                    if (LA98_0 == PortCapabilityParser.NUM) {
                        final int LA98_1 = this.input.LA(2);

                        if (LA98_1 == PortCapabilityParser.A)
                            alt98 = 1;
                    }
                    switch (alt98) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_667);
                            a6 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt99 = 2;
                    final int LA99_0 = this.input.LA(1);

                    if (LA99_0 == PortCapabilityParser.NUM) {
                        final int LA99_1 = this.input.LA(2);

                        if (LA99_1 == PortCapabilityParser.J)
                            alt99 = 1;
                    }
                    switch (alt99) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_670);
                            j6 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt100 = 2;
                    final int LA100_0 = this.input.LA(1);

                    if (LA100_0 == PortCapabilityParser.NUM) {
                        final int LA100_1 = this.input.LA(2);

                        if (LA100_1 == PortCapabilityParser.B)
                            alt100 = 1;
                    }
                    switch (alt100) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_673);
                            b6 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt101 = 2;
                    final int LA101_0 = this.input.LA(1);

                    if (LA101_0 == PortCapabilityParser.NUM)
                        alt101 = 1;
                    switch (alt101) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_676);
                            hu6 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // Five leading zeros cover xm, xs, r, rw and rwj, none of which can appear
                    // after a leading w.
                    value = new PC(0, 0, 0, 0, 0, w6, ru6, m6, d6, k6, l6, c6,
                            a6, j6, b6, hu6);
                }
                break;
                case 7:
                // ( ru ) ( m )? ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )?
                {
                    // ( ru )
                    // ru
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_ru_in_pc_702);
                        // Leading ru, chosen on NUM R U, so the U match here cannot fail.
                        ru7 = this.ru();
                        this.state._fsp--;

                    }

                    // ( m )?
                    int alt102 = 2;
                    final int LA102_0 = this.input.LA(1);

                    if (LA102_0 == PortCapabilityParser.NUM) {
                        final int LA102_1 = this.input.LA(2);

                        // After ru the remaining candidates are m through hu. A second NUM R U is
                        // not offered again and ends up failing at the H match in hu.
                        if (LA102_1 == PortCapabilityParser.M)
                            alt102 = 1;
                    }
                    switch (alt102) {
                        case 1:
                        // m
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_m_in_pc_705);
                            m7 = this.m();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( d )?
                    int alt103 = 2;
                    final int LA103_0 = this.input.LA(1);

                    if (LA103_0 == PortCapabilityParser.NUM) {
                        final int LA103_1 = this.input.LA(2);

                        if (LA103_1 == PortCapabilityParser.D)
                            alt103 = 1;
                    }
                    switch (alt103) {
                        case 1:
                        // d
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_d_in_pc_708);
                            d7 = this.d();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( k )?
                    int alt104 = 2;
                    final int LA104_0 = this.input.LA(1);

                    if (LA104_0 == PortCapabilityParser.NUM) {
                        final int LA104_1 = this.input.LA(2);

                        if (LA104_1 == PortCapabilityParser.K)
                            alt104 = 1;
                    }
                    switch (alt104) {
                        case 1:
                        // k
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_k_in_pc_711);
                            k7 = this.k();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( l )?
                    int alt105 = 2;
                    final int LA105_0 = this.input.LA(1);

                    if (LA105_0 == PortCapabilityParser.NUM) {
                        final int LA105_1 = this.input.LA(2);

                        if (LA105_1 == PortCapabilityParser.L)
                            alt105 = 1;
                    }
                    switch (alt105) {
                        case 1:
                        // l
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_l_in_pc_714);
                            l7 = this.l();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( c )?
                    int alt106 = 2;
                    final int LA106_0 = this.input.LA(1);

                    if (LA106_0 == PortCapabilityParser.NUM) {
                        final int LA106_1 = this.input.LA(2);

                        if (LA106_1 == PortCapabilityParser.C)
                            alt106 = 1;
                    }
                    switch (alt106) {
                        case 1:
                        // c
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_717);
                            c7 = this.c();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( a )?
                    int alt107 = 2;
                    final int LA107_0 = this.input.LA(1);

                    if (LA107_0 == PortCapabilityParser.NUM) {
                        final int LA107_1 = this.input.LA(2);

                        if (LA107_1 == PortCapabilityParser.A)
                            alt107 = 1;
                    }
                    switch (alt107) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_720);
                            a7 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt108 = 2;
                    final int LA108_0 = this.input.LA(1);

                    if (LA108_0 == PortCapabilityParser.NUM) {
                        final int LA108_1 = this.input.LA(2);

                        if (LA108_1 == PortCapabilityParser.J)
                            alt108 = 1;
                    }
                    switch (alt108) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_723);
                            j7 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt109 = 2;
                    final int LA109_0 = this.input.LA(1);

                    if (LA109_0 == PortCapabilityParser.NUM) {
                        final int LA109_1 = this.input.LA(2);

                        if (LA109_1 == PortCapabilityParser.B)
                            alt109 = 1;
                    }
                    switch (alt109) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_726);
                            b7 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt110 = 2;
                    final int LA110_0 = this.input.LA(1);

                    if (LA110_0 == PortCapabilityParser.NUM)
                        alt110 = 1;
                    switch (alt110) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_729);
                            hu7 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // NUM R U NUM B with texts 4 and 2 puts 4 in the seventh argument and 2 in the
                    // fifteenth.
                    value = new PC(0, 0, 0, 0, 0, 0, ru7, m7, d7, k7, l7, c7,
                            a7, j7, b7, hu7);
                }
                break;
                case 8:
                // ( m ) ( d )? ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )?
                {
                    // ( m )
                    // m
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_m_in_pc_759);
                        // Leading m, chosen on NUM M. Alternatives 8 to 15 each drop one more
                        // element from the front of the order.
                        m8 = this.m();
                        this.state._fsp--;

                    }

                    // ( d )?
                    int alt111 = 2;
                    final int LA111_0 = this.input.LA(1);

                    if (LA111_0 == PortCapabilityParser.NUM) {
                        final int LA111_1 = this.input.LA(2);

                        if (LA111_1 == PortCapabilityParser.D)
                            alt111 = 1;
                    }
                    switch (alt111) {
                        case 1:
                        // d
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_d_in_pc_762);
                            d8 = this.d();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( k )?
                    int alt112 = 2;
                    final int LA112_0 = this.input.LA(1);

                    if (LA112_0 == PortCapabilityParser.NUM) {
                        final int LA112_1 = this.input.LA(2);

                        if (LA112_1 == PortCapabilityParser.K)
                            alt112 = 1;
                    }
                    switch (alt112) {
                        case 1:
                        // k
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_k_in_pc_765);
                            k8 = this.k();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( l )?
                    int alt113 = 2;
                    final int LA113_0 = this.input.LA(1);

                    if (LA113_0 == PortCapabilityParser.NUM) {
                        final int LA113_1 = this.input.LA(2);

                        if (LA113_1 == PortCapabilityParser.L)
                            alt113 = 1;
                    }
                    switch (alt113) {
                        case 1:
                        // l
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_l_in_pc_768);
                            l8 = this.l();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( c )?
                    int alt114 = 2;
                    final int LA114_0 = this.input.LA(1);

                    if (LA114_0 == PortCapabilityParser.NUM) {
                        final int LA114_1 = this.input.LA(2);

                        if (LA114_1 == PortCapabilityParser.C)
                            alt114 = 1;
                    }
                    switch (alt114) {
                        case 1:
                        // c
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_771);
                            c8 = this.c();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( a )?
                    int alt115 = 2;
                    final int LA115_0 = this.input.LA(1);

                    if (LA115_0 == PortCapabilityParser.NUM) {
                        final int LA115_1 = this.input.LA(2);

                        if (LA115_1 == PortCapabilityParser.A)
                            alt115 = 1;
                    }
                    switch (alt115) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_774);
                            a8 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt116 = 2;
                    final int LA116_0 = this.input.LA(1);

                    if (LA116_0 == PortCapabilityParser.NUM) {
                        final int LA116_1 = this.input.LA(2);

                        if (LA116_1 == PortCapabilityParser.J)
                            alt116 = 1;
                    }
                    switch (alt116) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_777);
                            j8 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt117 = 2;
                    final int LA117_0 = this.input.LA(1);

                    if (LA117_0 == PortCapabilityParser.NUM) {
                        final int LA117_1 = this.input.LA(2);

                        if (LA117_1 == PortCapabilityParser.B)
                            alt117 = 1;
                    }
                    switch (alt117) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_780);
                            b8 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt118 = 2;
                    final int LA118_0 = this.input.LA(1);

                    if (LA118_0 == PortCapabilityParser.NUM)
                        alt118 = 1;
                    switch (alt118) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_783);
                            hu8 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // NUM M NUM K NUM A with texts 1, 2 and 3 gives PC(0, 0, 0, 0, 0, 0, 0, 1, 0,
                    // 2, 0, 0, 3, 0, 0, 0). The skipped d, l and c stay 0.
                    value = new PC(0, 0, 0, 0, 0, 0, 0, m8, d8, k8, l8, c8,
                            a8, j8, b8, hu8);
                }
                break;
                case 9:
                // ( d ) ( k )? ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )?
                {
                    // ( d )
                    // d
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_d_in_pc_816);
                        // Leading d, chosen on NUM D. A later NUM M would fail at the hu check,
                        // since m comes before d in the order.
                        d9 = this.d();
                        this.state._fsp--;

                    }

                    // ( k )?
                    int alt119 = 2;
                    final int LA119_0 = this.input.LA(1);

                    if (LA119_0 == PortCapabilityParser.NUM) {
                        final int LA119_1 = this.input.LA(2);

                        if (LA119_1 == PortCapabilityParser.K)
                            alt119 = 1;
                    }
                    switch (alt119) {
                        case 1:
                        // k
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_k_in_pc_819);
                            k9 = this.k();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( l )?
                    int alt120 = 2;
                    final int LA120_0 = this.input.LA(1);

                    if (LA120_0 == PortCapabilityParser.NUM) {
                        final int LA120_1 = this.input.LA(2);

                        if (LA120_1 == PortCapabilityParser.L)
                            alt120 = 1;
                    }
                    switch (alt120) {
                        case 1:
                        // l
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_l_in_pc_822);
                            l9 = this.l();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( c )?
                    int alt121 = 2;
                    final int LA121_0 = this.input.LA(1);

                    if (LA121_0 == PortCapabilityParser.NUM) {
                        final int LA121_1 = this.input.LA(2);

                        if (LA121_1 == PortCapabilityParser.C)
                            alt121 = 1;
                    }
                    switch (alt121) {
                        case 1:
                        // c
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_825);
                            c9 = this.c();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( a )?
                    int alt122 = 2;
                    final int LA122_0 = this.input.LA(1);

                    if (LA122_0 == PortCapabilityParser.NUM) {
                        final int LA122_1 = this.input.LA(2);

                        if (LA122_1 == PortCapabilityParser.A)
                            alt122 = 1;
                    }
                    switch (alt122) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_828);
                            a9 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt123 = 2;
                    final int LA123_0 = this.input.LA(1);

                    if (LA123_0 == PortCapabilityParser.NUM) {
                        final int LA123_1 = this.input.LA(2);

                        if (LA123_1 == PortCapabilityParser.J)
                            alt123 = 1;
                    }
                    switch (alt123) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_831);
                            j9 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt124 = 2;
                    final int LA124_0 = this.input.LA(1);

                    if (LA124_0 == PortCapabilityParser.NUM) {
                        final int LA124_1 = this.input.LA(2);

                        if (LA124_1 == PortCapabilityParser.B)
                            alt124 = 1;
                    }
                    switch (alt124) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_834);
                            b9 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt125 = 2;
                    final int LA125_0 = this.input.LA(1);

                    if (LA125_0 == PortCapabilityParser.NUM)
                        alt125 = 1;
                    switch (alt125) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_837);
                            hu9 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // NUM D NUM H U with texts 7 and 1 puts d 7 in the ninth argument and hu 1 in
                    // the last.
                    value = new PC(0, 0, 0, 0, 0, 0, 0, 0, d9, k9, l9, c9,
                            a9, j9, b9, hu9);
                }
                break;
                case 10:
                // ( k ) ( l )? ( c )? ( a )? ( j )? ( b )? ( hu )?
                {
                    // ( k )
                    // k
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_k_in_pc_871);
                        // Leading k, chosen on NUM K. Only l, c, a, j, b and hu may follow it.
                        k10 = this.k();
                        this.state._fsp--;

                    }

                    // ( l )?
                    int alt126 = 2;
                    final int LA126_0 = this.input.LA(1);

                    if (LA126_0 == PortCapabilityParser.NUM) {
                        final int LA126_1 = this.input.LA(2);

                        if (LA126_1 == PortCapabilityParser.L)
                            alt126 = 1;
                    }
                    switch (alt126) {
                        case 1:
                        // l
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_l_in_pc_874);
                            l10 = this.l();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( c )?
                    int alt127 = 2;
                    final int LA127_0 = this.input.LA(1);

                    if (LA127_0 == PortCapabilityParser.NUM) {
                        final int LA127_1 = this.input.LA(2);

                        if (LA127_1 == PortCapabilityParser.C)
                            alt127 = 1;
                    }
                    switch (alt127) {
                        case 1:
                        // c
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_877);
                            c10 = this.c();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( a )?
                    int alt128 = 2;
                    final int LA128_0 = this.input.LA(1);

                    if (LA128_0 == PortCapabilityParser.NUM) {
                        final int LA128_1 = this.input.LA(2);

                        if (LA128_1 == PortCapabilityParser.A)
                            alt128 = 1;
                    }
                    switch (alt128) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_880);
                            a10 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt147 = 2;
                    // Same NUM J test as the other j checks, though its decision variable is
                    // numbered out of sequence. Only the test itself matters.
                    final int LA147_0 = this.input.LA(1);

                    if (LA147_0 == PortCapabilityParser.NUM) {
                        final int LA147_1 = this.input.LA(2);

                        if (LA147_1 == PortCapabilityParser.J)
                            alt147 = 1;
                    }
                    switch (alt147) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_883);
                            j10 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt130 = 2;
                    final int LA130_0 = this.input.LA(1);

                    if (LA130_0 == PortCapabilityParser.NUM) {
                        final int LA130_1 = this.input.LA(2);

                        if (LA130_1 == PortCapabilityParser.B)
                            alt130 = 1;
                    }
                    switch (alt130) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_886);
                            b10 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt131 = 2;
                    final int LA131_0 = this.input.LA(1);

                    // After a leading k, any unread NUM is committed to hu. NUM K NUM D fails at
                    // H, because d precedes k in the order.
                    if (LA131_0 == PortCapabilityParser.NUM)
                        alt131 = 1;
                    switch (alt131) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_889);
                            hu10 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // Nine leading zeros. NUM K NUM L with texts 2 and 5 puts k 2 in the tenth
                    // argument and l 5 in the eleventh.
                    value = new PC(0, 0, 0, 0, 0, 0, 0, 0, 0, k10, l10, c10,
                            a10, j10, b10, hu10);
                }
                break;
                case 11:
                // ( l ) ( c )? ( a )? ( j )? ( b )? ( hu )?
                {
                    // ( l )
                    // l
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_l_in_pc_928);
                        // Leading l, chosen on NUM L. Only c, a, j, b and hu may follow it.
                        l11 = this.l();
                        this.state._fsp--;

                    }

                    // ( c )?
                    int alt132 = 2;
                    final int LA132_0 = this.input.LA(1);

                    if (LA132_0 == PortCapabilityParser.NUM) {
                        final int LA132_1 = this.input.LA(2);

                        if (LA132_1 == PortCapabilityParser.C)
                            alt132 = 1;
                    }
                    switch (alt132) {
                        case 1:
                        // c
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_931);
                            c11 = this.c();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( a )?
                    int alt133 = 2;
                    final int LA133_0 = this.input.LA(1);

                    if (LA133_0 == PortCapabilityParser.NUM) {
                        final int LA133_1 = this.input.LA(2);

                        if (LA133_1 == PortCapabilityParser.A)
                            alt133 = 1;
                    }
                    switch (alt133) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_934);
                            a11 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt134 = 2;
                    final int LA134_0 = this.input.LA(1);

                    if (LA134_0 == PortCapabilityParser.NUM) {
                        final int LA134_1 = this.input.LA(2);

                        if (LA134_1 == PortCapabilityParser.J)
                            alt134 = 1;
                    }
                    switch (alt134) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_937);
                            j11 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt135 = 2;
                    final int LA135_0 = this.input.LA(1);

                    if (LA135_0 == PortCapabilityParser.NUM) {
                        final int LA135_1 = this.input.LA(2);

                        if (LA135_1 == PortCapabilityParser.B)
                            alt135 = 1;
                    }
                    switch (alt135) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_940);
                            b11 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt136 = 2;
                    final int LA136_0 = this.input.LA(1);

                    if (LA136_0 == PortCapabilityParser.NUM)
                        alt136 = 1;
                    switch (alt136) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_943);
                            hu11 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // NUM L NUM C with texts 3 and 1 puts 3 in the eleventh argument and 1 in the
                    // twelfth.
                    value = new PC(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, l11, c11,
                            a11, j11, b11, hu11);
                }
                break;
                case 12:
                // ( c ) ( a )? ( j )? ( b )? ( hu )?
                {
                    // ( c )
                    // c
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_c_in_pc_986);
                        // Leading c, chosen on NUM C. The decision takes C as the element letter
                        // only because a NUM came first. A C with no NUM before it never reaches
                        // this alternative and is left to expr's type check.
                        c12 = this.c();
                        this.state._fsp--;

                    }

                    // ( a )?
                    int alt137 = 2;
                    final int LA137_0 = this.input.LA(1);

                    if (LA137_0 == PortCapabilityParser.NUM) {
                        final int LA137_1 = this.input.LA(2);

                        if (LA137_1 == PortCapabilityParser.A)
                            alt137 = 1;
                    }
                    switch (alt137) {
                        case 1:
                        // a
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_989);
                            a12 = this.a();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( j )?
                    int alt138 = 2;
                    final int LA138_0 = this.input.LA(1);

                    if (LA138_0 == PortCapabilityParser.NUM) {
                        final int LA138_1 = this.input.LA(2);

                        if (LA138_1 == PortCapabilityParser.J)
                            alt138 = 1;
                    }
                    switch (alt138) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_992);
                            j12 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt139 = 2;
                    final int LA139_0 = this.input.LA(1);

                    if (LA139_0 == PortCapabilityParser.NUM) {
                        final int LA139_1 = this.input.LA(2);

                        if (LA139_1 == PortCapabilityParser.B)
                            alt139 = 1;
                    }
                    switch (alt139) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_995);
                            b12 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt140 = 2;
                    final int LA140_0 = this.input.LA(1);

                    if (LA140_0 == PortCapabilityParser.NUM)
                        alt140 = 1;
                    switch (alt140) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_998);
                            hu12 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // For NUM C C EOP with text 2, this returns c 2 in the twelfth argument. The
                    // bare C that follows then becomes the type in expr.
                    value = new PC(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, c12,
                            a12, j12, b12, hu12);
                }
                break;
                case 13:
                // ( a ) ( j )? ( b )? ( hu )?
                {
                    // ( a )
                    // a
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_a_in_pc_1043);
                        // Leading a, chosen on NUM A. Only j, b and hu may follow it.
                        a13 = this.a();
                        this.state._fsp--;

                    }

                    // ( j )?
                    int alt141 = 2;
                    final int LA141_0 = this.input.LA(1);

                    if (LA141_0 == PortCapabilityParser.NUM) {
                        final int LA141_1 = this.input.LA(2);

                        if (LA141_1 == PortCapabilityParser.J)
                            alt141 = 1;
                    }
                    switch (alt141) {
                        case 1:
                        // j
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_1046);
                            j13 = this.j();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( b )?
                    int alt142 = 2;
                    final int LA142_0 = this.input.LA(1);

                    if (LA142_0 == PortCapabilityParser.NUM) {
                        final int LA142_1 = this.input.LA(2);

                        if (LA142_1 == PortCapabilityParser.B)
                            alt142 = 1;
                    }
                    switch (alt142) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_1049);
                            b13 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt143 = 2;
                    final int LA143_0 = this.input.LA(1);

                    // After a, j and b, hu is the only element left, and any further NUM must be
                    // followed by H U.
                    if (LA143_0 == PortCapabilityParser.NUM)
                        alt143 = 1;
                    switch (alt143) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_1052);
                            hu13 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // NUM A NUM J with texts 4 and 1 puts 4 in the thirteenth argument and 1 in
                    // the fourteenth.
                    value = new PC(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            a13, j13, b13, hu13);
                }
                break;
                case 14:
                // ( j ) ( b )? ( hu )?
                {
                    // ( j )
                    // j
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_j_in_pc_1100);
                        // Leading j, chosen on NUM J. This J is distinct from the J that ends rwj,
                        // which always follows W rather than NUM.
                        j14 = this.j();
                        this.state._fsp--;

                    }

                    // ( b )?
                    int alt144 = 2;
                    final int LA144_0 = this.input.LA(1);

                    if (LA144_0 == PortCapabilityParser.NUM) {
                        // After j only b and hu remain, each with its own letter after NUM.
                        final int LA144_1 = this.input.LA(2);

                        if (LA144_1 == PortCapabilityParser.B)
                            alt144 = 1;
                    }
                    switch (alt144) {
                        case 1:
                        // b
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_1103);
                            b14 = this.b();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // ( hu )?
                    int alt145 = 2;
                    final int LA145_0 = this.input.LA(1);

                    if (LA145_0 == PortCapabilityParser.NUM)
                        alt145 = 1;
                    switch (alt145) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_1106);
                            hu14 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // NUM J NUM B NUM H U with texts 1, 2 and 3 fills the last three arguments
                    // with 1, 2 and 3.
                    value = new PC(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, j14, b14, hu14);
                }
                break;
                case 15:
                // ( b ) ( hu )?
                {
                    // ( b )
                    // b
                    {
                        this.pushFollow(PortCapabilityParser.FOLLOW_b_in_pc_1157);
                        // Leading b, chosen on NUM B. Only hu may follow it.
                        b15 = this.b();
                        this.state._fsp--;

                    }

                    // ( hu )?
                    int alt146 = 2;
                    final int LA146_0 = this.input.LA(1);

                    // hu is the only element left after b, so a single NUM test is the whole
                    // check.
                    if (LA146_0 == PortCapabilityParser.NUM)
                        alt146 = 1;
                    switch (alt146) {
                        case 1:
                        // hu
                        {
                            this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_1160);
                            hu15 = this.hu();
                            this.state._fsp--;

                        }
                        break;

                    }

                    // NUM B alone with text 6 puts 6 in the fifteenth argument and 0 everywhere
                    // else.
                    value = new PC(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, b15, hu15);
                }
                break;
                case 16:
                // ( hu )
                // hu
                {
                    this.pushFollow(PortCapabilityParser.FOLLOW_hu_in_pc_1214);
                    // Reached on NUM H. U is checked only by the match inside hu, so NUM H
                    // followed by anything else throws MismatchedTokenException there rather than
                    // NoViableAltException.
                    hu16 = this.hu();
                    this.state._fsp--;

                    // hu is the last element, so nothing else is tried. NUM H U with text 8 gives
                    // only hu 8.
                    value = new PC(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, hu16);
                }
                break;
                case 17:
                // NOOP
                {
                    // NOOP is consumed by match directly. A NOOP clause cannot carry elements, so
                    // a NUM right after it reaches expr's type and EOP checks and fails at the EOP
                    // match.
                    this.match(this.input, PortCapabilityParser.NOOP, PortCapabilityParser.FOLLOW_NOOP_in_pc_1224);
                    // All sixteen zeros. This is identical to the PC of a clause whose only
                    // elements have NUM text 0, so callers cannot tell those two apart from the PC
                    // alone.
                    value = new PC(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0);
                }
                break;

            }
        } catch (final RecognitionException e) {
            // If the rethrow runs, no value is returned, so pc sees the exception and adds nothing
            // to pcs.
            throw e;
        }
        return value;
    }

    // $ANTLR end "pc_"


    // $ANTLR start "pr_"
    // pr_ returns [ PR value ] : ( prt ) ;
    public final PR pr_() throws RecognitionException {
        // Null until PR.fromId returns. The method hands back whatever fromId gives for the type
        // token's text.
        PR value = null;
        PortCapabilityParser.prt_return prt_return = null;


        try {
            // ( ( prt ) )
            // ( prt )
            {
                // ( prt )
                // prt
                {
                    this.pushFollow(PortCapabilityParser.FOLLOW_prt_in_pr_1288);
                    // prt consumes exactly one token and reports it as both start and stop, so the
                    // text built below covers that single token.
                    prt_return = this.prt();
                    this.state._fsp--;


                    // toString(start, stop) joins the text of the tokens from start to stop, which
                    // here is one token. For '2PNADJ' it is that token's text; for C or S it is
                    // whatever text the C or S token carries.
                    final String text =
                            prt_return != null ? this.input.toString(
                                    prt_return.start, prt_return.stop) : null;
                    // The mapping from text to PR is decided entirely by PR.fromId. The result is
                    // stored only after this method returns, in pr().
                    value = PR.fromId(text);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "pr_"

    public static class prt_return extends ParserRuleReturnScope {
    }

    // $ANTLR start "prt"
    // prt : ( C | S | '1P' | '1PNADJ' | '2P' | '2PNADJ' | '4P' | '4PNADJ' | 'P' | 'G' | 'T' );
    public final PortCapabilityParser.prt_return prt() throws RecognitionException {
        // Uses a ParserRuleReturnScope rather than a plain value so the caller gets the token span
        // start..stop, which pr_ needs in order to read the token's text back.
        final PortCapabilityParser.prt_return retval = new PortCapabilityParser.prt_return();
        // LT(1) is recorded before consuming, so start is the type token itself.
        retval.start = this.input.LT(1);

        try {
            // ( C | S | '1P' | '1PNADJ' | '2P' | '2PNADJ' | '4P' | '4PNADJ' | 'P' | 'G' | 'T' )
            {
                // The accepted set is C, S and the contiguous literal range '1P' through 'T'. The
                // range test depends on T__24..T__32 being numbered without gaps.
                if (this.input.LA(1) == PortCapabilityParser.C || this.input.LA(1) == PortCapabilityParser.S || this.input.LA(1) >= PortCapabilityParser.T__24 && this.input.LA(1) <= PortCapabilityParser.T__32) {
                    // consume is used instead of match because the whole set was tested
                    // beforehand. On success the error-recovery flag is cleared, just as match
                    // clears it.
                    this.input.consume();
                    this.state.errorRecovery = false;
                } else {
                    // Thrown directly, without calling recoverFromMismatchedSet, and with a null
                    // expecting set. The exception carries the offending input position but no
                    // list of expected tokens.
                    final MismatchedSetException mse =
                            new MismatchedSetException(null, this.input);
                    throw mse;
                }

            }
            // LT(-1) is the token just consumed, so stop equals start and the span is exactly one
            // token.
            retval.stop = this.input.LT(-1);

        } catch (final RecognitionException e) {
            throw e;
        }
        return retval;
    }

    // $ANTLR end "prt"


    // $ANTLR start "xm"
    // xm returns [ int value ] : ( NUM X M ) ;
    public final int xm() throws RecognitionException {
        // Returns the NUM text as an int. X and M are matched only to enforce the shape NUM X M,
        // so for NUM text 4 the result is 4.
        int value = 0;
        Token NUM2 = null;

        try {
            // ( ( NUM X M ) )
            // ( NUM X M )
            {
                // ( NUM X M )
                // NUM X M
                {
                    // match returns the consumed token, which is kept for its text. The cast is
                    // needed because match returns Object.
                    NUM2 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_xm1387);
                    this.match(this.input, PortCapabilityParser.X, PortCapabilityParser.FOLLOW_X_in_xm1389);
                    this.match(this.input, PortCapabilityParser.M, PortCapabilityParser.FOLLOW_M_in_xm1391);
                    // Integer.parseInt throws NumberFormatException for text outside the int
                    // range, such as 3000000000. That exception is not a RecognitionException, so
                    // it passes straight through the catch below and out of expr.
                    value = Integer.parseInt(NUM2 != null ? NUM2.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "xm"


    // $ANTLR start "xs"
    // xs returns [ int value ] : ( NUM X S ) ;
    public final int xs() throws RecognitionException {
        // Same conversion as xm, with S as the closing token. Alternative 2 and the optional check
        // in alternative 1 both arrive here only after seeing NUM X.
        int value = 0;
        Token NUM3 = null;

        try {
            // ( ( NUM X S ) )
            // ( NUM X S )
            {
                // ( NUM X S )
                // NUM X S
                {
                    NUM3 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_xs1438);
                    this.match(this.input, PortCapabilityParser.X, PortCapabilityParser.FOLLOW_X_in_xs1440);
                    this.match(this.input, PortCapabilityParser.S, PortCapabilityParser.FOLLOW_S_in_xs1442);
                    value = Integer.parseInt(NUM3 != null ? NUM3.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "xs"


    // $ANTLR start "r"
    // r returns [ int value ] : ( NUM R ) ;
    public final int r() throws RecognitionException {
        // Only two tokens, NUM then R. The choice between this rule and rw, rwj or ru was made by
        // lookahead in pc_, so this method never looks past R.
        int value = 0;
        Token NUM4 = null;

        try {
            // ( ( NUM R ) )
            // ( NUM R )
            {
                // ( NUM R )
                // NUM R
                {
                    NUM4 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_r1487);
                    this.match(this.input, PortCapabilityParser.R, PortCapabilityParser.FOLLOW_R_in_r1489);
                    value = Integer.parseInt(NUM4 != null ? NUM4.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "r"


    // $ANTLR start "w"
    // w returns [ int value ] : ( NUM W ) ;
    public final int w() throws RecognitionException {
        // Reads NUM W. The same W type also appears inside rw and rwj, but there it follows R
        // rather than NUM.
        int value = 0;
        Token NUM5 = null;

        try {
            // ( ( NUM W ) )
            // ( NUM W )
            {
                // ( NUM W )
                // NUM W
                {
                    NUM5 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_w1523);
                    this.match(this.input, PortCapabilityParser.W, PortCapabilityParser.FOLLOW_W_in_w1525);
                    value = Integer.parseInt(NUM5 != null ? NUM5.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "w"


    // $ANTLR start "ru"
    // ru returns [ int value ] : ( NUM R U ) ;
    public final int ru() throws RecognitionException {
        // Three tokens, NUM R U. The U is what separates ru from r, and the same U type also
        // closes hu after H.
        int value = 0;
        Token NUM6 = null;

        try {
            // ( ( NUM R U ) )
            // ( NUM R U )
            {
                // ( NUM R U )
                // NUM R U
                {
                    NUM6 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_ru1559);
                    this.match(this.input, PortCapabilityParser.R, PortCapabilityParser.FOLLOW_R_in_ru1561);
                    this.match(this.input, PortCapabilityParser.U, PortCapabilityParser.FOLLOW_U_in_ru1563);
                    value = Integer.parseInt(NUM6 != null ? NUM6.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "ru"


    // $ANTLR start "rw"
    // rw returns [ int value ] : ( NUM R W ) ;
    public final int rw() throws RecognitionException {
        // Consumes NUM R W and stops, leaving the next token for later checks. pc_ calls it only
        // when the token after W cannot be J.
        int value = 0;
        Token NUM7 = null;

        try {
            // ( ( NUM R W ) )
            // ( NUM R W )
            {
                // ( NUM R W )
                // NUM R W
                {
                    NUM7 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_rw1603);
                    this.match(this.input, PortCapabilityParser.R, PortCapabilityParser.FOLLOW_R_in_rw1605);
                    this.match(this.input, PortCapabilityParser.W, PortCapabilityParser.FOLLOW_W_in_rw1607);
                    value = Integer.parseInt(NUM7 != null ? NUM7.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "rw"


    // $ANTLR start "rwj"
    // rwj returns [ int value ] : ( NUM R W J ) ;
    public final int rwj() throws RecognitionException {
        // The longest element, at four tokens. Its value is still just the leading NUM, so NUM R W
        // J with text 9 returns 9.
        int value = 0;
        Token NUM8 = null;

        try {
            // ( ( NUM R W J ) )
            // ( NUM R W J )
            {
                // ( NUM R W J )
                // NUM R W J
                {
                    NUM8 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_rwj1655);
                    this.match(this.input, PortCapabilityParser.R, PortCapabilityParser.FOLLOW_R_in_rwj1658);
                    this.match(this.input, PortCapabilityParser.W, PortCapabilityParser.FOLLOW_W_in_rwj1660);
                    this.match(this.input, PortCapabilityParser.J, PortCapabilityParser.FOLLOW_J_in_rwj1662);
                    value = Integer.parseInt(NUM8 != null ? NUM8.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "rwj"


    // $ANTLR start "m"
    // m returns [ int value ] : ( NUM M ) ;
    public final int m() throws RecognitionException {
        // Value of the NUM before M, so NUM M with text 12 returns 12. M also closes xm, but there
        // X stands between NUM and M.
        int value = 0;
        Token NUM9 = null;

        try {
            // ( ( NUM M ) )
            // ( NUM M )
            {
                // ( NUM M )
                // NUM M
                {
                    NUM9 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_m1703);
                    this.match(this.input, PortCapabilityParser.M, PortCapabilityParser.FOLLOW_M_in_m1705);
                    value = Integer.parseInt(NUM9 != null ? NUM9.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "m"


    // $ANTLR start "d"
    // d returns [ int value ] : ( NUM D ) ;
    public final int d() throws RecognitionException {
        // Plain two-token element whose value becomes the ninth PC argument. Every call site saw
        // NUM then D before calling, so only parseInt can fail here.
        int value = 0;
        Token NUM10 = null;

        try {
            // ( ( NUM D ) )
            // ( NUM D )
            {
                // ( NUM D )
                // NUM D
                {
                    NUM10 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_d1739);
                    this.match(this.input, PortCapabilityParser.D, PortCapabilityParser.FOLLOW_D_in_d1741);
                    value = Integer.parseInt(NUM10 != null ? NUM10.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "d"


    // $ANTLR start "k"
    // k returns [ int value ] : ( NUM K ) ;
    public final int k() throws RecognitionException {
        // Plain two-token element whose value becomes the tenth PC argument.
        int value = 0;
        Token NUM11 = null;

        try {
            // ( ( NUM K ) )
            // ( NUM K )
            {
                // ( NUM K )
                // NUM K
                {
                    NUM11 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_k1775);
                    this.match(this.input, PortCapabilityParser.K, PortCapabilityParser.FOLLOW_K_in_k1777);
                    value = Integer.parseInt(NUM11 != null ? NUM11.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "k"


    // $ANTLR start "l"
    // l returns [ int value ] : ( NUM L ) ;
    public final int l() throws RecognitionException {
        // Plain two-token element whose value becomes the eleventh PC argument.
        int value = 0;
        Token NUM12 = null;

        try {
            // ( ( NUM L ) )
            // ( NUM L )
            {
                // ( NUM L )
                // NUM L
                {
                    NUM12 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_l1811);
                    this.match(this.input, PortCapabilityParser.L, PortCapabilityParser.FOLLOW_L_in_l1813);
                    value = Integer.parseInt(NUM12 != null ? NUM12.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "l"


    // $ANTLR start "c"
    // c returns [ int value ] : ( NUM C ) ;
    public final int c() throws RecognitionException {
        // The C here always follows a NUM. expr's type decision reads C only when no NUM precedes
        // it, so the two roles of C do not collide.
        int value = 0;
        Token NUM13 = null;

        try {
            // ( ( NUM C ) )
            // ( NUM C )
            {
                // ( NUM C )
                // NUM C
                {
                    NUM13 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_c1847);
                    this.match(this.input, PortCapabilityParser.C, PortCapabilityParser.FOLLOW_C_in_c1849);
                    value = Integer.parseInt(NUM13 != null ? NUM13.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "c"


    // $ANTLR start "a"
    // a returns [ int value ] : ( NUM A ) ;
    public final int a() throws RecognitionException {
        // Plain two-token element whose value becomes the thirteenth PC argument.
        int value = 0;
        Token NUM14 = null;

        try {
            // ( ( NUM A ) )
            // ( NUM A )
            {
                // ( NUM A )
                // NUM A
                {
                    NUM14 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_a1883);
                    this.match(this.input, PortCapabilityParser.A, PortCapabilityParser.FOLLOW_A_in_a1885);
                    value = Integer.parseInt(NUM14 != null ? NUM14.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "a"


    // $ANTLR start "j"
    // j returns [ int value ] : ( NUM J ) ;
    public final int j() throws RecognitionException {
        // NUM J is the whole element. A J after W belongs to rwj instead.
        int value = 0;
        Token NUM15 = null;

        try {
            // ( ( NUM J ) )
            // ( NUM J )
            {
                // ( NUM J )
                // NUM J
                {
                    NUM15 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_j1919);
                    this.match(this.input, PortCapabilityParser.J, PortCapabilityParser.FOLLOW_J_in_j1921);
                    value = Integer.parseInt(NUM15 != null ? NUM15.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "j"


    // $ANTLR start "b"
    // b returns [ int value ] : (  NUM B ) ;
    public final int b() throws RecognitionException {
        // Plain two-token element whose value becomes the fifteenth PC argument. Only hu may
        // follow it in a clause.
        int value = 0;
        Token NUM16 = null;

        try {
            // ( (  NUM B ) )
            // (  NUM B )
            {
                // (  NUM B )
                //  NUM B
                {
                    NUM16 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_b1955);
                    this.match(this.input, PortCapabilityParser.B, PortCapabilityParser.FOLLOW_B_in_b1957);
                    value = Integer.parseInt(NUM16 != null ? NUM16.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "b"


    // $ANTLR start "hu"
    // hu returns [ int value ] : ( NUM H U ) ;
    public final int hu() throws RecognitionException {
        // Last element in the order, and the one pc_ commits to on any leftover NUM without
        // checking the letter first. The H and U matches here are therefore where out-of-order or
        // repeated elements finally fail.
        int value = 0;
        Token NUM17 = null;

        try {
            // ( ( NUM H U ) )
            // ( NUM H U )
            {
                // ( NUM H U )
                // NUM H U
                {
                    NUM17 = (Token) this.match(this.input, PortCapabilityParser.NUM, PortCapabilityParser.FOLLOW_NUM_in_hu1991);
                    this.match(this.input, PortCapabilityParser.H, PortCapabilityParser.FOLLOW_H_in_hu1993);
                    this.match(this.input, PortCapabilityParser.U, PortCapabilityParser.FOLLOW_U_in_hu1995);
                    value = Integer.parseInt(NUM17 != null ? NUM17.getText() : null);

                }
            }

        } catch (final RecognitionException e) {
            throw e;
        }
        return value;
    }

    // $ANTLR end "hu"

    public static final BitSet FOLLOW_pc_in_expr322 = new BitSet(new long[]{0x00000001FF0A0240L});
    /**
     * Each FOLLOW_ set pairs with the single pushFollow or match call whose element and rule
     * appear in its name; the trailing number tells call sites apart. FOLLOW_pc_in_expr322 and
     * this set serve the first pc call and the pc call after OR, and both hold the same value.
     */
    public static final BitSet FOLLOW_OR_in_expr325 = new BitSet(new long[]{0x0000000000018000L});
    public static final BitSet FOLLOW_pc_in_expr327 = new BitSet(new long[]{0x00000001FF0A0240L});
    /**
     * Only pushFollow and match receive these sets. The overridden hooks above ignore their follow
     * argument, so the sets never drive token skipping.
     */
    public static final BitSet FOLLOW_pr_in_expr331 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_EOP_in_expr335 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_pc__in_pc345 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_pr__in_pr358 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * Every optional element call inside pc_ except hu uses this one value. Each hu call site uses
     * a different value, and hu is the final element of every alternative.
     */
    public static final BitSet FOLLOW_xm_in_pc_376 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_xs_in_pc_378 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_r_in_pc_381 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_rw_in_pc_384 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_rwj_in_pc_387 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_w_in_pc_390 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_ru_in_pc_393 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_m_in_pc_396 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_d_in_pc_399 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_k_in_pc_402 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_l_in_pc_405 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_c_in_pc_408 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_411 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_414 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_417 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_420 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_xs_in_pc_430 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_r_in_pc_433 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_rw_in_pc_436 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_rwj_in_pc_439 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_w_in_pc_442 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_ru_in_pc_445 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_m_in_pc_448 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_d_in_pc_451 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_k_in_pc_454 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_l_in_pc_457 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_c_in_pc_460 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_463 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_466 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_469 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_472 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_r_in_pc_483 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_rw_in_pc_486 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_rwj_in_pc_489 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_w_in_pc_492 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_ru_in_pc_495 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_m_in_pc_498 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_d_in_pc_501 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_k_in_pc_504 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_l_in_pc_507 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_c_in_pc_510 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_513 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_516 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_519 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_522 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_rw_in_pc_537 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_rwj_in_pc_540 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_w_in_pc_543 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_ru_in_pc_546 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_m_in_pc_549 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_d_in_pc_552 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_k_in_pc_555 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_l_in_pc_558 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_c_in_pc_561 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_564 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_567 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_570 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_573 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_rwj_in_pc_592 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_w_in_pc_595 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_ru_in_pc_598 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_m_in_pc_601 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_d_in_pc_604 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_k_in_pc_607 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_l_in_pc_610 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_c_in_pc_613 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_616 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_619 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_622 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_625 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_w_in_pc_646 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_ru_in_pc_649 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_m_in_pc_652 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_d_in_pc_655 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_k_in_pc_658 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_l_in_pc_661 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_c_in_pc_664 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_667 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_670 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_673 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_676 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ru_in_pc_702 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_m_in_pc_705 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_d_in_pc_708 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_k_in_pc_711 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_l_in_pc_714 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_c_in_pc_717 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_720 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_723 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_726 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_729 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_m_in_pc_759 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_d_in_pc_762 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_k_in_pc_765 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_l_in_pc_768 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_c_in_pc_771 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_774 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_777 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_780 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_783 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_d_in_pc_816 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_k_in_pc_819 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_l_in_pc_822 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_c_in_pc_825 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_828 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_831 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_834 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_837 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_k_in_pc_871 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_l_in_pc_874 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_c_in_pc_877 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_880 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_883 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_886 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_889 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_l_in_pc_928 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_c_in_pc_931 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_934 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_937 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_940 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_943 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_c_in_pc_986 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_a_in_pc_989 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_992 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_995 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_998 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_a_in_pc_1043 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_j_in_pc_1046 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_1049 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_1052 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_j_in_pc_1100 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_b_in_pc_1103 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_1106 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_b_in_pc_1157 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_hu_in_pc_1160 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_hu_in_pc_1214 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NOOP_in_pc_1224 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_prt_in_pr_1288 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * Per-token sets for the matches inside xm through hu, one for each match call. Like the
     * others, they reach only the overridden hooks, which discard them.
     */
    public static final BitSet FOLLOW_NUM_in_xm1387 = new BitSet(new long[]{0x0000000000800000L});
    public static final BitSet FOLLOW_X_in_xm1389 = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_M_in_xm1391 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_xs1438 = new BitSet(new long[]{0x0000000000800000L});
    public static final BitSet FOLLOW_X_in_xs1440 = new BitSet(new long[]{0x0000000000080000L});
    public static final BitSet FOLLOW_S_in_xs1442 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_r1487 = new BitSet(new long[]{0x0000000000040000L});
    public static final BitSet FOLLOW_R_in_r1489 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_w1523 = new BitSet(new long[]{0x0000000000200000L});
    public static final BitSet FOLLOW_W_in_w1525 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_ru1559 = new BitSet(new long[]{0x0000000000040000L});
    public static final BitSet FOLLOW_R_in_ru1561 = new BitSet(new long[]{0x0000000000100000L});
    public static final BitSet FOLLOW_U_in_ru1563 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_rw1603 = new BitSet(new long[]{0x0000000000040000L});
    public static final BitSet FOLLOW_R_in_rw1605 = new BitSet(new long[]{0x0000000000200000L});
    public static final BitSet FOLLOW_W_in_rw1607 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_rwj1655 = new BitSet(new long[]{0x0000000000040000L});
    public static final BitSet FOLLOW_R_in_rwj1658 = new BitSet(new long[]{0x0000000000200000L});
    public static final BitSet FOLLOW_W_in_rwj1660 = new BitSet(new long[]{0x0000000000000800L});
    public static final BitSet FOLLOW_J_in_rwj1662 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_m1703 = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_M_in_m1705 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_d1739 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_D_in_d1741 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_k1775 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_K_in_k1777 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_l1811 = new BitSet(new long[]{0x0000000000002000L});
    public static final BitSet FOLLOW_L_in_l1813 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_c1847 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_C_in_c1849 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_a1883 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_A_in_a1885 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_j1919 = new BitSet(new long[]{0x0000000000000800L});
    public static final BitSet FOLLOW_J_in_j1921 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_b1955 = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_B_in_b1957 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_hu1991 = new BitSet(new long[]{0x0000000000000400L});
    public static final BitSet FOLLOW_H_in_hu1993 = new BitSet(new long[]{0x0000000000100000L});
    /**
     * Last set of the class. A new element rule would need its own sets here, one per match or
     * pushFollow call, named to match its call sites.
     */
    public static final BitSet FOLLOW_U_in_hu1995 = new BitSet(new long[]{0x0000000000000002L});

}
