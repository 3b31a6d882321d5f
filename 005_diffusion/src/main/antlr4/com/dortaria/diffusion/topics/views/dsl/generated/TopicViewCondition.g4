/*
 * Conditions of topic view process statements, tested against the JSON
 * value of a source topic, for example
 *
 *   /price > 10 and /currency = "GBP"
 *   /name =~ 'A.*' or not /active eq true
 *   (/a ne null | /b le 1.5e3) & /c != /d
 *
 * 'or' binds more tightly than 'and'.
 */
grammar TopicViewCondition;

statement
    : condition EOF
    ;

condition
    : condition OR condition        # or
    | negation                      # negate
    | condition AND condition       # and
    ;

negation
    : NOT clause                    # not
    | clause                        # clauz
    ;

clause
    : JSON_POINTER operator value               # comparison
    | OPEN_BRACKET condition CLOSE_BRACKET      # braces
    ;

value
    : JSON_POINTER
    | STRING_VALUE
    | DECIMAL_VALUE
    | LONG_VALUE
    | BOOLEAN_VALUE
    | NULL_VALUE
    ;

operator
    : EQUALS
    | NOT_EQUALS
    | GREATER_THAN
    | GREATER_THAN_OR_EQUALS
    | LESS_THAN
    | LESS_THAN_OR_EQUALS
    | MATCHES
    ;

EQUALS : 'eq' | '=' ;
NOT_EQUALS : 'ne' | '!=' ;
GREATER_THAN : 'gt' | '>' ;
GREATER_THAN_OR_EQUALS : 'ge' | '>=' ;
LESS_THAN : 'lt' | '<' ;
LESS_THAN_OR_EQUALS : 'le' | '<=' ;
MATCHES : 'matches' | '=~' ;
AND : 'and' | '&' ;
OR : 'or' | '|' ;
NOT : 'not' ;
OPEN_BRACKET : '(' ;
CLOSE_BRACKET : ')' ;
JSON_POINTER : '/' ( ~[ \t\r\n()'"\\] | '\\' . )* ;
WHITESPACE : [ \t\r\n]+ -> skip ;
BOOLEAN_VALUE : 'true' | 'false' ;
STRING_VALUE
    : '"' ( '\\' . | ~["\\] )* '"'
    | '\'' ( '\\' . | ~['\\] )* '\''
    ;
NULL_VALUE : 'null' ;
LONG_VALUE : '-'? [0-9]+ ;
DECIMAL_VALUE : '-'? ( DECIMAL EXPONENT? | [0-9]+ EXPONENT ) ;

fragment DECIMAL : [0-9]* '.' [0-9]+ ;
fragment EXPONENT : [eE] [+-]? [0-9]+ ;
