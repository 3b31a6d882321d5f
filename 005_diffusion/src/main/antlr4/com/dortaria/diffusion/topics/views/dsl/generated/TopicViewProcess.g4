/*
 * Topic view process clauses: either a list of operations or an if
 * statement whose branches hold operations, for example
 *
 *   set(/total, calc '/price * /quantity'); remove(/quantity)
 *   if '/price > 10' { set(/band, "high") }
 *   elseif '/price > 5' { set(/band, "mid"); set(/price, format '%.2f') }
 *   else { continue }
 *
 * Conditions and calculations are quoted strings, parsed by their own
 * grammars.
 */
grammar TopicViewProcess;

expression
    : option EOF
    ;

option
    : statement
    | operations
    ;

statement
    : IF condition '{' operations '}'
      (ELSF condition '{' operations '}')*
      (ELSE '{' operations '}')?
    ;

operations
    : operation (SEMICOLON operation)* SEMICOLON?
    ;

operation
    : operationType
    ;

operationType
    : SET OPEN_BRACKET pointer COMMA value CLOSE_BRACKET                                    # setToValue
    | SET OPEN_BRACKET pointer COMMA CALC calculation (COMMA FORMAT format)? CLOSE_BRACKET   # setToCalc
    | SET OPEN_BRACKET pointer COMMA pointer (COMMA FORMAT format)? CLOSE_BRACKET            # setToPointer
    | SET OPEN_BRACKET pointer COMMA FORMAT format CLOSE_BRACKET                             # setToSame
    | REMOVE OPEN_BRACKET pointer CLOSE_BRACKET                                             # remove
    | CONTINUE                                                                              # cont
    ;

pointer
    : JSON_POINTER
    ;

value
    : EMPTY_OBJECT
    | EMPTY_ARRAY
    | LONG_VALUE
    | DECIMAL_VALUE
    | string
    | BOOLEAN_VALUE
    | NULL_VALUE
    ;

condition
    : stringValue
    ;

stringValue
    : STRING
    ;

calculation
    : stringValue
    ;

format
    : stringValue
    ;

string
    : STRING
    ;

IF : 'if' ;
ELSF : 'elsf' | 'elseif' ;
ELSE : 'else' ;
SET : 'set' ;
REMOVE : 'remove' ;
CONTINUE : 'continue' ;
CALC : 'calc' ;
FORMAT : 'format' | 'f' ;
SEMICOLON : ';' ;
OPEN_BRACKET : '(' ;
CLOSE_BRACKET : ')' ;
COMMA : ',' ;
EMPTY_OBJECT : '{' [ \t\r\n]* '}' ;
EMPTY_ARRAY : '[' [ \t\r\n]* ']' ;
JSON_POINTER : '/' ( ~[ \t\r\n,;(){}'"\\] | '\\' . )* ;
WHITESPACE : [ \t\r\n]+ -> skip ;
LONG_VALUE : '-'? [0-9]+ ;
DECIMAL_VALUE : '-'? ( DECIMAL EXPONENT? | [0-9]+ EXPONENT ) ;
BOOLEAN_VALUE : 'true' | 'false' ;
NULL_VALUE : 'null' ;
STRING
    : '"' ( '\\' . | ~["\\] )* '"'
    | '\'' ( '\\' . | ~['\\] )* '\''
    ;

fragment DECIMAL : [0-9]* '.' [0-9]+ ;
fragment EXPONENT : [eE] [+-]? [0-9]+ ;
