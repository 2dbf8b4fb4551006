/*
 * Post-filter language read by FilterGen. A file names the vendor, the technology and the effort
 * level, then holds one block per algorithm:
 *
 *   sample t40 high
 *   4Ror1W_A94 {
 *     FrequencyType f = frequency;
 *     if (f >= 500) make_sure(bankcount <= 8);
 *   }
 *
 * The trees are the ones FilterTreeWalker and Expression read: node texts from
 * FilterTreeConstants, operators under their own text, IDF/KEYWD/SELECTOR wrappers.
 * Expressions are the comparisons, && || and ?: that the generated validators can call through
 * Operators; Operators has no arithmetic, so there is none here.
 * Token types follow the vocabulary of algofiltertree, so names that no rule here uses are kept
 * in the tokens section, and the IDF, KEYWD, SELECTOR and ARGS nodes take existing types with
 * their own text.
 */
grammar algofilter;

options {
	output = AST;
	ASTLabelType = CommonTree;
}

tokens {
	ALGOFILTER; ALGO_NAME; VAR_DEF; IF; SCOPE; STATEMENTS; ASSERTION; EXPRESSION; TERNARY;
	STR; NO; NAME;
	UNARY_OP; SL; SR; LNOT; BNOT; PLUS; MINUS; STAR; DIV; MOD;
	AT; POUND; LBRACK; RBRACK; BAND; BOR; BXOR; EQ_CASE; NOT_EQ_CASE; RNAND; RNOR; RXNOR;
	HEX_DIGIT; OCTAL_ESC; UNICODE_ESC;
}

@header {
package com.lorravik.estimator.postfilter.antlr;
}

@lexer::header {
package com.lorravik.estimator.postfilter.antlr;
}

source_text
	:	vendor=ID tech=ID level=ID algofilter* EOF -> $vendor $tech $level algofilter*
	;

algofilter
	:	ID LCURLY statement* RCURLY -> ^(ALGOFILTER ^(ALGO_NAME ID) statement*)
	;

statement
	:	variable_definition
	|	condition_statement
	|	compound_statement
	|	assertion
	;

variable_definition
	:	type ID ASSIGN expression SEMI -> ^(VAR_DEF type ID expression)
	;

type
	:	BC | FREQ | WDS | BTS | AR | PC | LAT | INT1 | DBL | STRNG
	;

condition_statement
	:	'if' LPAREN expression RPAREN s1=statement (options {greedy=true;} : 'else' s2=statement)?
		-> ^(IF expression $s1 $s2?)
	;

compound_statement
	:	LCURLY statement* RCURLY -> ^(SCOPE ^(STATEMENTS statement*))
	;

assertion
	:	'make_sure' LPAREN expression RPAREN SEMI -> ^(ASSERTION expression)
	;

expression
	:	conditionalExpression -> ^(EXPRESSION conditionalExpression)
	;

conditionalExpression
	:	logicalOrExpression
		(	QUESTION a=conditionalExpression COLON b=conditionalExpression
			-> ^(TERNARY logicalOrExpression $a $b)
		|	-> ^(TERNARY logicalOrExpression)
		)
	;

logicalOrExpression
	:	logicalAndExpression (LOR^ logicalAndExpression)*
	;

logicalAndExpression
	:	equalityExpression (LAND^ equalityExpression)*
	;

equalityExpression
	:	relationalExpression ((EQUAL^ | NOT_EQ^) relationalExpression)*
	;

relationalExpression
	:	primaryExpression ((LT^ | GT^ | LE^ | GE^) primaryExpression)*
	;

primaryExpression
	:	STRING -> ^(STR STRING)
	|	INT -> ^(NO INT)
	|	FLOAT -> ^(NO FLOAT)
	|	ID selector? -> ^(ID["IDF"] ID selector?)
	|	kws selector? -> ^(NAME["KEYWD"] kws selector?)
	|	LPAREN conditionalExpression RPAREN -> conditionalExpression
	;

selector
	:	DOT ID (LPAREN (expression (COMMA expression)*)? RPAREN)?
		-> ^(DOT["SELECTOR"] ID ^(LPAREN["ARGS"] expression*)?)
	;

kws
	:	BANKCOUNT | FREQUENCY | WORDS | BITS | AREA | PORTCAPABILITY | LATENCY
	;

BC		: 'BanksType';
FREQ	: 'FrequencyType';
WDS		: 'WordsType';
BTS		: 'BitsType';
AR		: 'AreaType';
PC		: 'PortCapabilityType';
LAT		: 'LatencyType';
INT1	: 'Integer';
DBL		: 'Double';
STRNG	: 'String';

BANKCOUNT		: 'bankcount';
FREQUENCY		: 'frequency';
WORDS			: 'words';
BITS			: 'bits';
AREA			: 'area';
PORTCAPABILITY	: 'pc';
LATENCY			: 'latency';

LOR		: '||';
LAND	: '&&';
EQUAL	: '==';
NOT_EQ	: '!=';
LE		: '<=';
GE		: '>=';
LT		: '<';
GT		: '>';
ASSIGN	: '=';
QUESTION: '?';
COLON	: ':';
SEMI	: ';';
COMMA	: ',';
DOT		: '.';
LPAREN	: '(';
RPAREN	: ')';
LCURLY	: '{';
RCURLY	: '}';

/* Algorithm names such as 4Ror1W_A94 start with digits. */
ID		: ('0'..'9')* ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '_' | '0'..'9')*
		;

INT		: ('0'..'9')+
		;

FLOAT	: ('0'..'9')+ '.' ('0'..'9')* EXPONENT?
		| '.' ('0'..'9')+ EXPONENT?
		;

STRING	: '"' (ESC_SEQ | ~('\\' | '"'))* '"'
		;

WS		: (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; }
		;

fragment
EXPONENT : ('e' | 'E') ('+' | '-')? ('0'..'9')+ ;

fragment
ESC_SEQ	: '\\' ('b' | 't' | 'n' | 'f' | 'r' | '"' | '\'' | '\\') ;
