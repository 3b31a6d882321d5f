/*
 * Tokens of topic view specifications.
 *
 * TopicViewParserImpl reads some token types by number (a path fragment is
 * 5, a directive parameter 9, the end of parameters 7 and a comma 47), so
 * the tokens block below fixes the token types in this order.
 *
 * The path template after 'to' or 'insert' is lexed in its own mode, and
 * ends at white space; directives are written in angle brackets, with their
 * parameters in round brackets. Strings are unquoted words or are quoted
 * with single or double quotes; the text of a process clause is kept whole
 * between its braces for the process grammar.
 */
lexer grammar TopicViewSpecificationLexer;

tokens {
    SINGLE_QUOTE, DOUBLE_QUOTE, DIRECTIVE_START, DIRECTIVE_END, PATH_FRAGMENT,
    PARAMETERS_START, PARAMETERS_END, VALUE_DIRECTIVE, PARAMETER, PATH_DIRECTIVE,
    SCALAR_DIRECTIVE, EXPAND_DIRECTIVE, FROM, TO, AT, KEY, OPEN_PROC, PROCESS_STRING,
    CLOSE_PROC, DELAY_BY, HOUR, HOURS, MAP, MINUTE, MINUTES, ONE_UPDATE_EVERY,
    PRESERVE_TOPICS, SECOND, SECONDS, SEPARATOR, THROTTLE_TO, UPDATES_EVERY,
    WITH_PROPERTIES, AS, INSERT, DEFAULT, TOPIC_TYPE, DOUBLE_TYPE, INT64_TYPE,
    JSON_TYPE, STRING_TYPE, TIME_SERIES_TYPE, BINARY_TYPE, PATCH, PROCESS, COLON,
    COMMA, INTEGER, WHITESPACE, STRING, SINGLE_QUOTED_STRING_END,
    DOUBLE_QUOTED_STRING_END, VMC_DIRECTIVE_START
}

MAP : 'map' ;
FROM : 'from' ;
TO : 'to' SP -> pushMode(PATH_MAPPING) ;
INSERT : 'insert' SP -> pushMode(PATH_MAPPING) ;
AT : 'at' ;
KEY : 'key' ;
DEFAULT : 'default' ;
OPEN_PROC : '{' -> pushMode(PROCESS_TEXT) ;
DELAY_BY : 'delay' SP 'by' ;
HOUR : 'hour' ;
HOURS : 'hours' ;
MINUTE : 'minute' ;
MINUTES : 'minutes' ;
SECOND : 'second' ;
SECONDS : 'seconds' ;
ONE_UPDATE_EVERY : '1' SP 'update' SP 'every' ;
PRESERVE_TOPICS : 'preserve' SP 'topics' ;
SEPARATOR : 'separator' ;
THROTTLE_TO : 'throttle' SP 'to' ;
UPDATES_EVERY : 'updates' SP 'every' ;
WITH_PROPERTIES : 'with' SP 'properties' ;
AS : 'as' ;
TOPIC_TYPE : 'type' ;
DOUBLE_TYPE : 'double' ;
INT64_TYPE : 'int64' ;
JSON_TYPE : 'json' ;
STRING_TYPE : 'string' ;
TIME_SERIES_TYPE : 'time_series' ;
BINARY_TYPE : 'binary' ;
PATCH : 'patch' ;
PROCESS : 'process' ;
COLON : ':' ;
COMMA : ',' ;
INTEGER : [0-9]+ ;
VMC_DIRECTIVE_START : '<' -> pushMode(DIRECTIVE) ;
SINGLE_QUOTE : '\'' -> pushMode(SINGLE_QUOTED) ;
DOUBLE_QUOTE : '"' -> pushMode(DOUBLE_QUOTED) ;
STRING : ~[ \t\r\n'"<{}:,]+ ;
WHITESPACE : [ \t\r\n]+ -> skip ;

fragment SP : [ \t\r\n]+ ;
fragment ESCAPED : '\\' . ;

mode PATH_MAPPING;

PATH_FRAGMENT : ( ~[ \t\r\n<\\] | ESCAPED )+ ;
DIRECTIVE_START : '<' -> pushMode(DIRECTIVE) ;
PATH_MAPPING_END : [ \t\r\n]+ -> skip, popMode ;

mode DIRECTIVE;

VALUE_DIRECTIVE : 'value' ;
PATH_DIRECTIVE : 'path' ;
SCALAR_DIRECTIVE : 'scalar' ;
EXPAND_DIRECTIVE : 'expand' ;
PARAMETERS_START : '(' -> pushMode(PARAMETERS) ;
DIRECTIVE_END : '>' -> popMode ;
DIRECTIVE_WHITESPACE : [ \t\r\n]+ -> skip ;

mode PARAMETERS;

PARAMETER : ( ~[ \t\r\n,)\\] | ESCAPED )+ ;
PARAMETERS_COMMA : ',' -> type(COMMA) ;
PARAMETERS_END : ')' -> popMode ;
PARAMETERS_WHITESPACE : [ \t\r\n]+ -> skip ;

mode SINGLE_QUOTED;

SINGLE_QUOTED_STRING : ( ~['\\] | ESCAPED )+ -> type(STRING) ;
SINGLE_QUOTED_STRING_END : '\'' -> popMode ;

mode DOUBLE_QUOTED;

DOUBLE_QUOTED_STRING : ( ~["\\] | ESCAPED )+ -> type(STRING) ;
DOUBLE_QUOTED_STRING_END : '"' -> popMode ;

mode PROCESS_TEXT;

PROCESS_STRING : ( ~[{}'"] | QUOTED_TEXT | NESTED_BRACES )+ ;
CLOSE_PROC : '}' -> popMode ;

fragment QUOTED_TEXT
    : '\'' ( ~['\\] | ESCAPED )* '\''
    | '"' ( ~["\\] | ESCAPED )* '"'
    ;
fragment NESTED_BRACES : '{' ( ~[{}'"] | QUOTED_TEXT | NESTED_BRACES )* '}' ;
