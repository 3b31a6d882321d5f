/*
 * Metric alert specifications, for example
 *
 *   select diffusion_sessions_open into topic alerts/sessions
 *       where value > 100 with properties { TIDY_ON_UNSUBSCRIBE: 'true' }
 *       disable until value < 50
 *
 *   select os_system_load_average from server 'server1'
 *       into topic 'alerts/</host>/load'
 *       where dimensions.host = 'a' or dimensions = { host: 'b' }
 *
 * In conditions 'or' binds more tightly than 'and'.
 */
parser grammar MetricAlertSpecificationParser;

options { tokenVocab = MetricAlertSpecificationLexer; }

alert
    : SELECT metricName (FROM_SERVER serverName)? INTO_TOPIC (quotedPath | pathString)
      whereCondition? withProperties? disableUntilCondition? EOF
    ;

metricName
    : IDENTIFIER
    | STRING_LITERAL
    ;

serverName
    : IDENTIFIER
    | STRING_LITERAL
    ;

quotedPath
    : BEGIN_QUOTED_PATH pathString END_QUOTED_PATH
    ;

pathString
    : pathSeparator? pathSegment (pathSeparator pathSegment)* pathSeparator?
    ;

pathSeparator
    : PATH_SEPARATOR
    | QUOTED_PATH_SEPARATOR
    ;

pathSegment
    : pathElement+
    ;

pathElement
    : pathLiteral
    | quotedJsonPointer
    ;

pathLiteral
    : (PATH_LITERAL | ESCAPE_SEQUENCE | QUOTED_PATH_LITERAL | QUOTED_ESCAPE_SEQUENCE)+
    ;

quotedJsonPointer
    : (BEGIN_POINTER | QUOTED_BEGIN_POINTER) jsonPointer END_POINTER
    ;

jsonPointer
    : (JSON_POINTER | POINTER_ESCAPE_SEQUENCE)+
    ;

withProperties
    : WITH_PROPERTIES map
    ;

whereCondition
    : WHERE compoundCondition
    ;

disableUntilCondition
    : DISABLE_UNTIL compoundCondition
    ;

compoundCondition
    : or (AND or)*
    ;

or
    : condition (OR condition)*
    ;

condition
    : leftMap=mapOperand EQUALITY_OPERATOR rightMap=mapOperand
    | leftNumber=numberOperand (COMPARISON_OPERATOR | EQUALITY_OPERATOR) rightNumber=numberOperand
    | leftString=stringOperand (COMPARISON_OPERATOR | EQUALITY_OPERATOR) rightString=stringOperand
    | LEFT_PAREN compoundCondition RIGHT_PAREN
    | not
    ;

not
    : NOT condition
    ;

mapOperand
    : DIMENSIONS
    | map
    ;

stringOperand
    : NULL
    | STRING_LITERAL
    | DIMENSIONS DOT mapKey
    ;

numberOperand
    : NUMBER
    | IDENTIFIER
    ;

map
    : BEGIN_MAP (mapEntry (COMMA mapEntry)*)? END_MAP
    ;

mapEntry
    : mapKey COLON STRING_LITERAL
    ;

mapKey
    : IDENTIFIER
    | STRING_LITERAL
    ;
