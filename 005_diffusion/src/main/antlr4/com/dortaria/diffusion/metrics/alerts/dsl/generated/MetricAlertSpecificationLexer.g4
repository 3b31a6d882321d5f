/*
 * Tokens of metric alert specifications. The topic path after 'into topic'
 * is lexed in its own modes: a path is either unquoted (ended by white
 * space) or quoted with single quotes, and may hold JSON pointers in angle
 * brackets, which are read from each sample, for example
 *
 *   into topic alerts/</host>/sessions
 *   into topic 'alerts/my sessions'
 */
lexer grammar MetricAlertSpecificationLexer;

SELECT : 'select' ;
INTO_TOPIC : 'into' SP 'topic' SP -> pushMode(PATH) ;
WHERE : 'where' ;
WITH_PROPERTIES : 'with' SP 'properties' ;
FROM_SERVER : 'from' SP 'server' ;
DISABLE_UNTIL : 'disable' SP 'until' ;
AND : 'and' ;
OR : 'or' ;
COMPARISON_OPERATOR : '<=' | '>=' | '<' | '>' ;
EQUALITY_OPERATOR : '=' | '!=' | '<>' ;
BEGIN_MAP : '{' ;
END_MAP : '}' ;
COMMA : ',' ;
COLON : ':' ;
DOT : '.' ;
LEFT_PAREN : '(' ;
RIGHT_PAREN : ')' ;
NOT : 'not' ;
NULL : 'null' ;
DIMENSIONS : 'dimensions' ;
NUMBER : '-'? DIGITS ('.' DIGITS)? ([eE] [+-]? DIGITS)? ;
IDENTIFIER : [a-zA-Z_] [a-zA-Z0-9_]* ;
STRING_LITERAL : '\'' (STR_ESCAPE_SEQUENCE | ~['\\])* '\'' ;
STR_ESCAPE_SEQUENCE : '\\' ['\\] ;
WS : [ \t\r\n]+ -> skip ;

fragment SP : [ \t\r\n]+ ;
fragment DIGITS : [0-9]+ ;

mode PATH;

BEGIN_QUOTED_PATH : '\'' -> mode(QUOTED_PATH) ;
END_PATH : [ \t\r\n]+ -> popMode, skip ;
PATH_LITERAL : ~[ \t\r\n'\\<>/]+ ;
ESCAPE_SEQUENCE : '\\' ['\\<>] ;
BEGIN_POINTER : '<' -> pushMode(POINTER) ;
PATH_SEPARATOR : '/' ;

mode QUOTED_PATH;

QUOTED_PATH_LITERAL : ~['\\<>/]+ ;
END_QUOTED_PATH : '\'' -> popMode ;
QUOTED_ESCAPE_SEQUENCE : '\\' ['\\<>] ;
QUOTED_BEGIN_POINTER : '<' -> pushMode(POINTER) ;
QUOTED_PATH_SEPARATOR : '/' ;

mode POINTER;

JSON_POINTER : ~[<>\\]+ ;
POINTER_ESCAPE_SEQUENCE : '\\' ['\\<>] ;
END_POINTER : '>' -> popMode ;
