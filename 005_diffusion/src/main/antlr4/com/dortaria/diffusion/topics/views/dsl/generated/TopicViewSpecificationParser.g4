/*
 * Topic view specifications, for example
 *
 *   map ?a// to b/<path(1)>
 *   map ?prices// from server1 to views/<scalar(/currency)>/<path(1)> as <value(/price)>
 *   map >accounts/ insert refs/<scalar(/id)> key /name at /owner default "none"
 *       to derived/<path(1)> throttle to 1 update every 5 seconds
 *   map ?a// patch '[{"op": "remove", "path": "/x"}]' process { set(/y, 1) }
 *       to b/<expand(/items)> with properties 'CONFLATION':'off' type json
 *       delay by 2 minutes separator '_' preserve topics
 *
 * After the source and an optional 'from' server come the transformations
 * (insert, patch, process) in the order they apply, then 'to' and the path
 * template, then the options in any order.
 */
parser grammar TopicViewSpecificationParser;

options { tokenVocab = TopicViewSpecificationLexer; }

specification
    : MAP source fromClause? transformClause* TO pathMapping optionClause* EOF
    ;

source
    : string
    ;

server
    : string
    ;

sourceKey
    : string
    ;

insertionKey
    : string
    ;

defaultValue
    : string
    ;

patchString
    : string
    ;

fromClause
    : FROM server
    ;

pathMapping
    : pathTemplate
    ;

pathTemplate
    : (PATH_FRAGMENT | directive)+
    ;

directive
    : DIRECTIVE_START (pathDirective | scalarDirective | expandDirective) DIRECTIVE_END
    ;

pathDirective
    : PATH_DIRECTIVE PARAMETERS_START PARAMETER (COMMA PARAMETER)? PARAMETERS_END
    ;

scalarDirective
    : SCALAR_DIRECTIVE (PARAMETERS_START PARAMETER? (COMMA PARAMETER)? PARAMETERS_END)?
    ;

expandDirective
    : EXPAND_DIRECTIVE (PARAMETERS_START PARAMETER? (COMMA PARAMETER?)? PARAMETERS_END)?
    ;

defaultClause
    : DEFAULT defaultValue
    ;

transformClause
    : insert
    | patch
    | process
    ;

insert
    : INSERT pathMapping (KEY sourceKey)? (AT insertionKey)? defaultClause?
    ;

patch
    : PATCH patchString
    ;

process
    : PROCESS processTemplate
    ;

optionClause
    : delay
    | preserve
    | properties
    | separator
    | topicType
    | throttle
    | valueMapping
    ;

delay
    : DELAY_BY duration
    ;

preserve
    : PRESERVE_TOPICS
    ;

properties
    : WITH_PROPERTIES propertyMapping (COMMA propertyMapping)*
    ;

propertyMapping
    : string COLON string
    ;

separator
    : SEPARATOR string
    ;

topicType
    : TOPIC_TYPE topicTypeName
    ;

topicTypeName
    : DOUBLE_TYPE
    | INT64_TYPE
    | JSON_TYPE
    | STRING_TYPE
    | TIME_SERIES_TYPE
    | BINARY_TYPE
    ;

throttle
    : THROTTLE_TO throttleCount (duration | timeUnit)
    ;

throttleCount
    : ONE_UPDATE_EVERY
    | INTEGER UPDATES_EVERY
    ;

timeUnit
    : SECOND
    | MINUTE
    | HOUR
    ;

timeUnits
    : SECONDS
    | MINUTES
    | HOURS
    ;

duration
    : INTEGER timeUnits
    ;

valueMapping
    : AS valueTemplate
    ;

valueTemplate
    : VMC_DIRECTIVE_START valueDirective DIRECTIVE_END
    ;

valueDirective
    : VALUE_DIRECTIVE PARAMETERS_START PARAMETER? PARAMETERS_END
    ;

processTemplate
    : OPEN_PROC processString CLOSE_PROC
    ;

processString
    : PROCESS_STRING
    ;

string
    : SINGLE_QUOTE STRING? SINGLE_QUOTED_STRING_END
    | DOUBLE_QUOTE STRING? DOUBLE_QUOTED_STRING_END
    | STRING
    ;
