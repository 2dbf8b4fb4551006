/*
 * One algorithm section of an AlgoSrcGen description file (sections are split by "-----"):
 *
 *   algo 1R1W_D1 : 1R1W
 *   tags BASE
 *   params
 *     Bits bP = b + ECC_BITS(b);
 *   banks 1 to 2
 *   gatecount 2.4 * (100.0 + 36.5 * D(n))
 *   types
 *     type1 : 1 of 1R1W(f, ceil(w, n), bP) roles BASE;
 *   power
 *     1R = type1.1R;
 *     1W = 2 * type1.1W;
 *   latency type1
 *
 * f, w and b are the requested frequency, words and bits; n is the bank count strided from the
 * banks range. Each type is built from n_i sub-macros of the A_CM algorithm of the cell port
 * capability named. Function calls are AlgoUtils methods and + - * / are ArithUtils operations.
 * Power expressions combine the sub-macros' dynamic power per port capability.
 */
grammar AlgoDSL;

options {
	output = AST;
	ASTLabelType = CommonTree;
}

tokens {
	ALGO; TAGS; PARAMS; PARAM; BANKS; GATECOUNT; TYPES; TYPE; ARGS; POWER; PORT; DPB; CALL; LATENCY;
}

@header {
package com.lorravik.estimator.antlr;
}

@lexer::header {
package com.lorravik.estimator.antlr;
}

algo
	:	'algo' name=ID ':' pc=ID
		('tags' tag+=ID+)?
		('params' param+)?
		'banks' lo=expr 'to' hi=expr
		'gatecount' gc=expr
		'types' type+
		'power' port+
		'latency' lat+=ID+
		EOF
		-> ^(ALGO $name $pc ^(TAGS $tag*) ^(PARAMS param*) ^(BANKS $lo $hi) ^(GATECOUNT $gc)
			^(TYPES type+) ^(POWER port+) ^(LATENCY $lat+))
	;

param
	:	t=ID v=ID '=' expr ';' -> ^(PARAM $t $v expr)
	;

type
	:	v=ID ':' INT 'of' pc=ID '(' fe=expr ',' we=expr ',' be=expr ')' ('roles' r=ID)? ';'
		-> ^(TYPE $v INT $pc ^(ARGS $fe $we $be) $r?)
	;

port
	:	pc=ID '=' powerExpr ';' -> ^(PORT $pc powerExpr)
	;

expr
	:	term (('+'^ | '-'^) term)*
	;

term
	:	factor (('*'^ | '/'^) factor)*
	;

factor
	:	INT
	|	FLOAT
	|	ID '(' (expr (',' expr)*)? ')' -> ^(CALL ID expr*)
	|	ID
	|	'(' expr ')' -> expr
	;

powerExpr
	:	powerTerm ('+'^ powerTerm)*
	;

powerTerm
	:	INT '*'^ powerFactor
	|	powerFactor
	;

powerFactor
	:	t=ID '.' pc=ID -> ^(DPB $t $pc)
	|	'(' powerExpr ')' -> powerExpr
	;

/* Names may start with digits, as port capabilities and algorithm names do (1R1W, 2R1W_A7). */
ID		: ('0'..'9')* ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '_' | '0'..'9')* ;
INT		: ('0'..'9')+ ;
FLOAT	: ('0'..'9')+ '.' ('0'..'9')+ ;
WS		: (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;
