/*
 * Splits capability text into tokens. These are single uppercase letters, the keywords ###, NOOP
 * and OR, the literals 1P, 2P, 4P and their NADJ forms, G, P and T, runs of digits, and runs of
 * whitespace sent to the hidden channel. A caller pulls tokens through nextToken, which resets the
 * shared RecognizerSharedState, lets mTokens pick one rule from up to three characters of
 * lookahead, and builds the token from the type and channel that rule stored. The rule methods
 * only consume characters and record state.type and state.channel, so they must run inside
 * nextToken for a token to be produced. Unmatched input ends lexing with a RuntimeException
 * instead of recovery.
 */
package com.lorravik.estimator.common;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;

// Lexer generated from PortCapability.g
public class PortCapabilityLexer extends Lexer {
    /**
     * Same value as the end-of-input marker of CharStream, so end of input reads alike for
     * characters and tokens.
     */
    public static final int EOF=-1;
    /**
     * T__24 through T__32 are the types of the literals 1P, 1PNADJ, 2P, 2PNADJ, 4P, 4PNADJ, G, P
     * and T, in that order, as their rule methods show.
     */
    public static final int T__24=24;
    public static final int T__25=25;
    public static final int T__26=26;
    public static final int T__27=27;
    public static final int T__28=28;
    public static final int T__29=29;
    public static final int T__30=30;
    public static final int T__31=31;
    public static final int T__32=32;
    /**
     * Named types start at 4 because the ANTLR 3 runtime reserves lower values for its own token
     * types; a parser reading these tokens must use the same numbers.
     */
    public static final int A=4;
    public static final int B=5;
    public static final int C=6;
    public static final int D=7;
    /**
     * mDIGIT matches a digit without storing this type, so nextToken never returns a token of type
     * DIGIT.
     */
    public static final int DIGIT=8;
    public static final int EOP=9;
    public static final int H=10;
    public static final int J=11;
    public static final int K=12;
    public static final int L=13;
    public static final int M=14;
    public static final int NOOP=15;
    public static final int NUM=16;
    public static final int OR=17;
    public static final int R=18;
    public static final int S=19;
    public static final int U=20;
    public static final int W=21;
    /**
     * Whitespace tokens carry this type but travel on the hidden channel.
     */
    public static final int WHITESPACE=22;
    public static final int X=23;

    /**
     * The empty body silences the runtime's error printing, so failures surface only as the
     * RuntimeException thrown in nextToken.
     */
    public void emitErrorMessage(String msg) { }

    // Fails on the first lexer error instead of recovering.
    public Token nextToken() {
        while (true) {
            // Clears what the previous token left in the shared state, so emit() sees only this
            // token's start position, channel and text.
            state.token = null;
            state.channel = Token.DEFAULT_CHANNEL;
            state.tokenStartCharIndex = input.index();
            state.tokenStartCharPositionInLine = input.getCharPositionInLine();
            state.tokenStartLine = input.getLine();
            state.text = null;
            // At end of input the EOF token is returned before any rule runs, so no rule sees EOF
            // as its first character.
            if ( input.LA(1)==CharStream.EOF ) {
                return Token.EOF_TOKEN;
            }
            try {
                // Consumes one token's characters and records its type and channel in state.
                mTokens();
                if ( state.token==null ) {
                    // No rule here builds its own Token, so emit() creates one from state.type,
                    // state.channel and the start and current input positions.
                    emit();
                }
                else if ( state.token==Token.SKIP_TOKEN ) {
                    // A token marked as skipped is dropped and the loop starts lexing the next
                    // one.
                    continue;
                }
                return state.token;
            }
            catch (RecognitionException re) {
                // reportError counts the error and calls emitErrorMessage, which prints nothing
                // here; the RuntimeException then stops lexing at the first bad character.
                reportError(re);
                throw new RuntimeException("Lexer Failure!");
            }
        }
    }

    public Lexer[] getDelegates() {
        // No delegate lexers: every rule lives in this class.
        return new Lexer[] {};
    }

    /**
     * Leaves input unset, so a char stream has to be supplied through setCharStream before
     * nextToken is called.
     */
    public PortCapabilityLexer() {}
    public PortCapabilityLexer(CharStream input) {
        // Each lexer gets a fresh shared state unless one is passed in to share with another
        // recognizer.
        this(input, new RecognizerSharedState());
    }
    public PortCapabilityLexer(CharStream input, RecognizerSharedState state) {
        super(input,state);
    }
    public String getGrammarFileName() { return "PortCapability.g"; }
    
    // $ANTLR start "A"
    public final void mA() throws RecognitionException {
        try {
            // Each single-letter rule picks its type and the default channel, matches its one
            // character, then publishes both to state for emit().
            int _type = A;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // Cannot fail when reached from mTokens, which selects this rule only on 'A'.
            match('A'); 

            }

            // emit() reads these two fields, so a rule that left them unset would produce a token
            // with a stale type.
            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "A"

    // $ANTLR start "B"
    public final void mB() throws RecognitionException {
        try {
            int _type = B;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // The rules mB through mX below differ from mA only in the character matched and the
            // type stored.
            match('B'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "B"

    // $ANTLR start "C"
    public final void mC() throws RecognitionException {
        try {
            int _type = C;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('C'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "C"

    // $ANTLR start "D"
    public final void mD() throws RecognitionException {
        try {
            int _type = D;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('D'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "D"

    // $ANTLR start "EOP"
    public final void mEOP() throws RecognitionException {
        try {
            int _type = EOP;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // mTokens picks this rule on a single '#', so "#" or "##" followed by anything else
            // throws here and ends lexing.
            match("###"); 



            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "EOP"

    // $ANTLR start "H"
    public final void mH() throws RecognitionException {
        try {
            int _type = H;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('H'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "H"

    // $ANTLR start "J"
    public final void mJ() throws RecognitionException {
        try {
            int _type = J;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('J'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "J"

    // $ANTLR start "K"
    public final void mK() throws RecognitionException {
        try {
            int _type = K;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('K'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "K"

    // $ANTLR start "L"
    public final void mL() throws RecognitionException {
        try {
            int _type = L;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('L'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "L"

    // $ANTLR start "M"
    public final void mM() throws RecognitionException {
        try {
            int _type = M;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('M'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "M"

    // $ANTLR start "NOOP"
    public final void mNOOP() throws RecognitionException {
        try {
            int _type = NOOP;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // mTokens routes every 'N' here and the whole word is required, so "NO" alone fails
            // instead of matching fewer letters.
            match("NOOP"); 



            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "NOOP"

    // $ANTLR start "OR"
    public final void mOR() throws RecognitionException {
        try {
            int _type = OR;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // Every 'O' comes here; an 'O' not followed by 'R' fails the match.
            match("OR"); 



            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "OR"

    // $ANTLR start "R"
    public final void mR() throws RecognitionException {
        try {
            int _type = R;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('R'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "R"

    // $ANTLR start "S"
    public final void mS() throws RecognitionException {
        try {
            int _type = S;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('S'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "S"

    // $ANTLR start "U"
    public final void mU() throws RecognitionException {
        try {
            int _type = U;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('U'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "U"

    // $ANTLR start "W"
    public final void mW() throws RecognitionException {
        try {
            int _type = W;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('W'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "W"

    // $ANTLR start "X"
    public final void mX() throws RecognitionException {
        try {
            int _type = X;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            match('X'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "X"

    // $ANTLR start "T__24"
    public final void mT__24() throws RecognitionException {
        try {
            int _type = T__24;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // Chosen when '1','P' is not followed by 'N', e.g. "1PX" gives 1P then X.
            match("1P"); 



            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "T__24"

    // $ANTLR start "T__25"
    public final void mT__25() throws RecognitionException {
        try {
            int _type = T__25;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // Chosen on "1PN", so "ADJ" must follow or the match throws; "1PNA" alone fails.
            match("1PNADJ"); 



            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "T__25"

    // $ANTLR start "T__26"
    public final void mT__26() throws RecognitionException {
        try {
            int _type = T__26;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // Same split as for 1P: "2P" not followed by 'N'.
            match("2P"); 



            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "T__26"

    // $ANTLR start "T__27"
    public final void mT__27() throws RecognitionException {
        try {
            int _type = T__27;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // Chosen on "2PN"; the rest of "ADJ" must follow.
            match("2PNADJ"); 



            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "T__27"

    // $ANTLR start "T__28"
    public final void mT__28() throws RecognitionException {
        try {
            int _type = T__28;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // Same split as for 1P: "4P" not followed by 'N'.
            match("4P"); 



            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "T__28"

    // $ANTLR start "T__29"
    public final void mT__29() throws RecognitionException {
        try {
            int _type = T__29;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // Chosen on "4PN"; the rest of "ADJ" must follow.
            match("4PNADJ"); 



            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "T__29"

    // $ANTLR start "T__30"
    public final void mT__30() throws RecognitionException {
        try {
            int _type = T__30;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // 'G', 'P' and 'T' have only literal token types, not named ones like the other
            // letters.
            match('G'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "T__30"

    // $ANTLR start "T__31"
    public final void mT__31() throws RecognitionException {
        try {
            int _type = T__31;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // A lone 'P' is this token; a 'P' right after 1, 2 or 4 is absorbed into those
            // literals instead.
            match('P'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "T__31"

    // $ANTLR start "T__32"
    public final void mT__32() throws RecognitionException {
        try {
            int _type = T__32;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            {
            // 'T' starts no longer literal, so it is always a one-character token.
            match('T'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "T__32"

    // $ANTLR start "NUM"
    public final void mNUM() throws RecognitionException {
        try {
            int _type = NUM;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            // ( DIGIT )+
            {
            // Counts digits consumed so the loop can tell an empty run from the end of a non-empty
            // one.
            int cnt1=0;
            loop1:
            do {
                int alt1=2;
                int LA1_0 = input.LA(1);

                // Greedy: stops at the first non-digit, so "128P" gives NUM "128" and then P.
                if ( ((LA1_0 >= '0' && LA1_0 <= '9')) ) {
                    alt1=1;
                }


                switch (alt1) {
            	case 1 :
            	    {
            	    // Repeats the lookahead test before consuming; it cannot fail right after the
            	    // check above.
            	    if ( (input.LA(1) >= '0' && input.LA(1) <= '9') ) {
            	        input.consume();
            	    }
            	    else {
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;
            	    }


            	    }
            	    break;

            	default :
            	    // Zero digits raises EarlyExitException; mTokens calls this rule only on a
            	    // digit, so at least one is consumed.
            	    if ( cnt1 >= 1 ) break loop1;
                        EarlyExitException eee =
                            new EarlyExitException(1, input);
                        throw eee;
                }
                cnt1++;
            } while (true);


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "NUM"

    // $ANTLR start "WHITESPACE"
    public final void mWHITESPACE() throws RecognitionException {
        try {
            int _type = WHITESPACE;
        	int _channel = BaseRecognizer.DEFAULT_TOKEN_CHANNEL;
            // ( ' ' | '\\t' | '\\n' | '\\f' | '\\r' )+
            {
            int cnt2=0;
            loop2:
            do {
                int alt2=2;
                int LA2_0 = input.LA(1);

                // Accepts tab, newline, form feed, carriage return and space; the two ranges leave
                // out vertical tab, which lies between them.
                if ( ((LA2_0 >= '\t' && LA2_0 <= '\n')||(LA2_0 >= '\f' && LA2_0 <= '\r')||LA2_0==' ') ) {
                    alt2=1;
                }


                switch (alt2) {
            	case 1 :
            	    {
            	    if ( (input.LA(1) >= '\t' && input.LA(1) <= '\n')||(input.LA(1) >= '\f' && input.LA(1) <= '\r')||input.LA(1)==' ' ) {
            	        input.consume();
            	    }
            	    else {
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;
            	    }


            	    }
            	    break;

            	default :
            	    if ( cnt2 >= 1 ) break loop2;
                        EarlyExitException eee =
                            new EarlyExitException(2, input);
                        throw eee;
                }
                cnt2++;
            } while (true);


             // The hidden channel keeps whitespace out of a parser's default token stream while
             // still producing a token.
             _channel = HIDDEN; 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "WHITESPACE"

    // $ANTLR start "DIGIT"
    public final void mDIGIT() throws RecognitionException {
        try {
            // '0' .. '9'
            {
            // Matches one digit and stores no type or channel; mNUM tests the digit range inline
            // instead of calling this.
            if ( (input.LA(1) >= '0' && input.LA(1) <= '9') ) {
                input.consume();
            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;
            }


            }

        }
        finally {
        }
    }
    // $ANTLR end "DIGIT"

    public void mTokens() throws RecognitionException {
        // ( A | B | C | D | EOP | H | J | K | L | M | NOOP | OR | R | S | U | W | X | T__24 | T__25 | T__26 | T__27 | T__28 | T__29 | T__30 | T__31 | T__32 | NUM | WHITESPACE )
        int alt3=28;
        // Decides on the first character: most characters map straight to one rule, '1', '2' and
        // '4' need more lookahead, and anything else raises NoViableAltException.
        switch ( input.LA(1) ) {
        case 'A':
            {
            alt3=1;
            }
            break;
        case 'B':
            {
            alt3=2;
            }
            break;
        case 'C':
            {
            alt3=3;
            }
            break;
        case 'D':
            {
            alt3=4;
            }
            break;
        case '#':
            {
            alt3=5;
            }
            break;
        case 'H':
            {
            alt3=6;
            }
            break;
        case 'J':
            {
            alt3=7;
            }
            break;
        case 'K':
            {
            alt3=8;
            }
            break;
        case 'L':
            {
            alt3=9;
            }
            break;
        case 'M':
            {
            alt3=10;
            }
            break;
        case 'N':
            {
            alt3=11;
            }
            break;
        case 'O':
            {
            alt3=12;
            }
            break;
        case 'R':
            {
            alt3=13;
            }
            break;
        case 'S':
            {
            alt3=14;
            }
            break;
        case 'U':
            {
            alt3=15;
            }
            break;
        case 'W':
            {
            alt3=16;
            }
            break;
        case 'X':
            {
            alt3=17;
            }
            break;
        case '1':
            {
            // Up to three characters decide between NUM, 1P and 1PNADJ: "15" is NUM, "1P" or "1PA"
            // is 1P, and "1PN" starts 1PNADJ.
            int LA3_18 = input.LA(2);

            if ( (LA3_18=='P') ) {
                int LA3_26 = input.LA(3);

                if ( (LA3_26=='N') ) {
                    alt3=19;
                }
                else {
                    alt3=18;
                }
            }
            else {
                alt3=27;
            }
            }
            break;
        case '2':
            {
            int LA3_19 = input.LA(2);

            // Same scheme for '2', so "2P" is never split into NUM 2 and P.
            if ( (LA3_19=='P') ) {
                int LA3_27 = input.LA(3);

                if ( (LA3_27=='N') ) {
                    alt3=21;
                }
                else {
                    alt3=20;
                }
            }
            else {
                alt3=27;
            }
            }
            break;
        case '4':
            {
            int LA3_20 = input.LA(2);

            // Same scheme for '4'.
            if ( (LA3_20=='P') ) {
                int LA3_28 = input.LA(3);

                if ( (LA3_28=='N') ) {
                    alt3=23;
                }
                else {
                    alt3=22;
                }
            }
            else {
                alt3=27;
            }
            }
            break;
        case 'G':
            {
            alt3=24;
            }
            break;
        case 'P':
            {
            alt3=25;
            }
            break;
        case 'T':
            {
            alt3=26;
            }
            break;
        // Digits that start no literal go straight to NUM.
        case '0':
        case '3':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            {
            alt3=27;
            }
            break;
        case '\t':
        case '\n':
        case '\f':
        case '\r':
        case ' ':
            {
            alt3=28;
            }
            break;
        // Lowercase letters, unlisted capitals such as 'E', and punctuation other than '#' land
        // here; nextToken turns the exception into a RuntimeException.
        default:
            NoViableAltException nvae =
                new NoViableAltException("", 3, 0, input);

            throw nvae;

        }

        // Runs the chosen rule; case numbers follow the order of the alternatives in the decision
        // above.
        switch (alt3) {
            case 1 :
                {
                mA(); 


                }
                break;
            case 2 :
                {
                mB(); 


                }
                break;
            case 3 :
                {
                mC(); 


                }
                break;
            case 4 :
                {
                mD(); 


                }
                break;
            case 5 :
                {
                mEOP(); 


                }
                break;
            case 6 :
                {
                mH(); 


                }
                break;
            case 7 :
                {
                mJ(); 


                }
                break;
            case 8 :
                {
                mK(); 


                }
                break;
            case 9 :
                {
                mL(); 


                }
                break;
            case 10 :
                {
                mM(); 


                }
                break;
            case 11 :
                {
                mNOOP(); 


                }
                break;
            case 12 :
                {
                mOR(); 


                }
                break;
            case 13 :
                {
                mR(); 


                }
                break;
            case 14 :
                {
                mS(); 


                }
                break;
            case 15 :
                {
                mU(); 


                }
                break;
            case 16 :
                {
                mW(); 


                }
                break;
            case 17 :
                {
                mX(); 


                }
                break;
            case 18 :
                {
                mT__24(); 


                }
                break;
            case 19 :
                {
                mT__25(); 


                }
                break;
            case 20 :
                {
                mT__26(); 


                }
                break;
            case 21 :
                {
                mT__27(); 


                }
                break;
            case 22 :
                {
                mT__28(); 


                }
                break;
            case 23 :
                {
                mT__29(); 


                }
                break;
            case 24 :
                {
                mT__30(); 


                }
                break;
            case 25 :
                {
                mT__31(); 


                }
                break;
            case 26 :
                {
                mT__32(); 


                }
                break;
            case 27 :
                {
                // Also reached from '1', '2' and '4' when no 'P' follows them.
                mNUM(); 


                }
                break;
            case 28 :
                {
                // Each run of whitespace becomes one hidden token.
                mWHITESPACE(); 


                }
                break;

        }

    }


}
