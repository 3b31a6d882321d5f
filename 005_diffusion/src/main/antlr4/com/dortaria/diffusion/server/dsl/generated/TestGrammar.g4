/*
 * Test grammar for the shared DSL error handling: a range such as
 * "last 10s limit 5".
 */
grammar TestGrammar;

expression
    : last? limit? EOF
    ;

last
    : K_LAST INT TIME_UNIT
    ;

limit
    : K_LIMIT INT
    ;

K_LAST : 'last' ;
K_LIMIT : 'limit' ;
INT : [0-9]+ ;
TIME_UNIT : 'ms' | 'h' | 'm' | 's' ;
WS : [ \t\r\n]+ -> skip ;
