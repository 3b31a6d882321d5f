/*
 * Calculations of topic view process 'set' operations: operands (JSON
 * pointers into the source value, or numbers) joined by the operators
 * + - * and /, with brackets, for example
 *
 *   /price * 1.2
 *   (/bid + /ask) / 2
 *   /a - (/b * 3) + 1
 *
 * The rules form a right-recursive chain of operands and bracketed
 * expressions: opop is an operand, an operator and an operand; opex an
 * operand and an operator before a longer expression; exop a bracketed
 * expression, an operator and an operand; exex a bracketed expression and an
 * operator before a longer expression. Operator precedence is left to the
 * caller. Operators are set apart from pointers by white space.
 */
grammar TopicViewCalculation;

statement
    : (opex | opop | exex | exop | braces | OPERAND) EOF
    ;

opex
    : OPERAND OPERATOR (opex | opop | exex | exop | braces)
    ;

opop
    : OPERAND OPERATOR OPERAND
    ;

exex
    : braces OPERATOR (opex | opop | exex | exop | braces)
    ;

exop
    : braces OPERATOR OPERAND
    ;

braces
    : OPEN_BRACKET (opex | opop | exex | exop | braces | OPERAND) CLOSE_BRACKET
    ;

OPERATOR : [+\-*/] ;
OPERAND : JSON_POINTER | LONG_VALUE | DECIMAL_VALUE ;
OPEN_BRACKET : '(' ;
CLOSE_BRACKET : ')' ;
WHITESPACE : [ \t\r\n]+ -> skip ;

fragment JSON_POINTER : '/' ( ~[ \t\r\n()\\] | '\\' . )* ;
fragment LONG_VALUE : [0-9]+ ;
fragment DECIMAL_VALUE : DECIMAL EXPONENT? | [0-9]+ EXPONENT ;
fragment DECIMAL : [0-9]* '.' [0-9]+ ;
fragment EXPONENT : [eE] [+-]? [0-9]+ ;
