/*
 * Time series range expressions, such as "last 1h limit 5", "last 90s"
 * or "limit 10".
 */
grammar TimeSeriesSubscriptionRange;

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
TIME_UNIT : 'ms' | 'h' | 's' ;
WS : [ \t\r\n]+ -> skip ;
