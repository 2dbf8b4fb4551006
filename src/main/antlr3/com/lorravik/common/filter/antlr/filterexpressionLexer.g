/*
 * Lexer for filter expressions such as  words>=1024 AND (bits=72 OR libraryName LIKE 'sram%').
 * The parser (filterexpressionParser, kept in src/main/java) was generated from the combined
 * grammar; the token ids it expects come from imports/filterexpression.tokens.
 */
lexer grammar filterexpressionLexer;

options {
  tokenVocab = filterexpression;
}

@header {
package com.lorravik.common.filter.antlr;
}

T__18 : '(' ;
T__19 : ')' ;

LAND : 'AND' ;
LOR : 'OR' ;

// The symbols must match RelationalData.RelationalOP; any run of blanks in NOT LIKE is read as one.
ROPERATOR
  : '=' | '!=' | '>' | '>=' | '<' | '<='
  | 'IS'
  | 'LIKE'
  | 'NOT' (' ' | '\t')+ 'LIKE' { setText("NOT LIKE"); }
  ;

CNULL : 'NULL' | 'null' ;

BOOLEAN : 'true' | 'false' | 'TRUE' | 'FALSE' ;

ID : ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '0'..'9' | '_')* ;

INT : '-'? '0'..'9'+ ;

FLOAT
  : '-'? ('0'..'9')+ '.' ('0'..'9')* EXPONENT?
  | '-'? '.' ('0'..'9')+ EXPONENT?
  | '-'? ('0'..'9')+ EXPONENT
  ;

STRING : '\'' ( ESC_SEQ | ~('\\' | '\'') )* '\'' ;

NEWLINE : ('\r' | '\n')+ { $channel = HIDDEN; } ;

WS : (' ' | '\t')+ { $channel = HIDDEN; } ;

fragment
EXPONENT : ('e' | 'E') ('+' | '-')? ('0'..'9')+ ;

fragment
ESC_SEQ : '\\' ('b' | 't' | 'n' | 'f' | 'r' | '\"' | '\'' | '\\') ;
