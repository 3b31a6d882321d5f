/*
 * Topic removal policies, for example
 *
 *   when time after 1514764800000
 *   when time after 'Tue, 3 Jun 2018 11:05:30 GMT'
 *   when subscriptions < 1 for 10m after 1h
 *   when local subscriptions < 2 for 20m
 *   when no updates for 2h remove '*a//'
 *   when no session has '$Principal is "Alice"' for 5m after 1d
 *   when no local session has 'Department is "Accounts"'
 *   when this session closes
 *   when time after 100 and (no updates for 1h or subscriptions < 1 for 5s)
 *
 * 'and' binds more tightly than 'or'; a period is a number and a unit of
 * s, m, h or d.
 */
grammar TopicRemovalPolicy;

statement
    : K_WHEN condition (K_REMOVE removeSelector)? EOF
    ;

condition
    : union
    ;

union
    : intersection                          # intersect
    | intersection K_OR intersection        # intersectOrIntersect
    | union K_OR intersection               # unionOrIntersect
    ;

intersection
    : criterion K_AND criterion             # criterionAndCriterion
    | criterion K_AND union                 # criterionAndUnion
    | intersection K_AND criterion          # intersectAndCriterion
    | criterion                             # singleCriterion
    | LPAR union RPAR                       # braces
    ;

criterion
    : K_TIME_AFTER time                                                     # timeAfter
    | K_LOCAL? K_SUBSCRIPTIONS_LT subscriptions forAfter                    # subscriptionsLessThan
    | K_NO_UPDATES forAfter                                                 # noUpdates
    | K_NO K_LOCAL? K_SESSION K_HAS sessionCriteria optionalForAfter        # noSessionHas
    | K_THIS_SESSION_CLOSES                                                 # thisSessionCloses
    ;

forAfter
    : K_FOR forPeriod (K_AFTER afterPeriod)?
    ;

optionalForAfter
    : (K_FOR forPeriod)? (K_AFTER afterPeriod)?
    ;

time
    : NUMBER
    | STRING
    ;

forPeriod
    : PERIOD
    ;

afterPeriod
    : PERIOD
    ;

subscriptions
    : NUMBER
    ;

sessionCriteria
    : STRING
    ;

removeSelector
    : STRING
    ;

K_AFTER : 'after' ;
K_AND : 'and' ;
K_CLOSES : 'closes' ;
K_FOR : 'for' ;
K_HAS : 'has' ;
K_LOCAL : 'local' ;
K_NO : 'no' ;
K_NO_UPDATES : 'no' SP 'updates' ;
K_OR : 'or' ;
K_REMOVE : 'remove' ;
K_SESSION : 'session' ;
K_SUBSCRIPTIONS : 'subscriptions' ;
K_SUBSCRIPTIONS_LT : 'subscriptions' SP? '<' ;
K_THIS : 'this' ;
K_THIS_SESSION_CLOSES : 'this' SP 'session' SP 'closes' ;
K_TIME : 'time' ;
K_TIME_AFTER : 'time' SP 'after' ;
K_UPDATES : 'updates' ;
K_WHEN : 'when' ;

PERIOD : [0-9]+ TIME_UNIT ;
TIME_UNIT : [smhd] ;
NUMBER : [0-9]+ ;
LT : '<' ;
LPAR : '(' ;
RPAR : ')' ;

STRING
    : '"' ( '\\' . | ~["\\] )* '"'
    | '\'' ( '\\' . | ~['\\] )* '\''
    ;

WS : [ \t]+ -> skip ;
NL : [\r\n]+ -> skip ;

fragment SP : [ \t\r\n]+ ;
