/*
 * Session filters over session properties, for example
 *
 *   $Principal is 'admin'
 *   Department eq "Accounts" and not (Location ne 'London')
 *   Country in ['UK', 'US'] or has Region
 *   has roles ['ADMINISTRATOR', 'OPERATOR']
 *   Name matches 'A.*'
 *   all
 *
 * 'and' binds more tightly than 'or'.
 */
grammar SessionPropertiesQuery;

query
    : statement EOF
    ;

list
    : '[' STRING (COMMA? STRING)* ']'
    | STRING (COMMA STRING)*
    ;

statement
    : statement K_AND statement     # intersect
    | negation                      # negate
    | statement K_OR statement      # union
    ;

negation
    : K_NOT clause                  # notEqual
    | clause                        # clauz
    ;

clause
    : ID K_IS STRING                # is
    | ID K_NE STRING                # isNot
    | ID K_MATCHES STRING           # matches
    | LPAR statement RPAR           # braces
    | K_HAS_ROLES list              # hasRoles
    | K_HAS ID                      # hasProperty
    | ID K_IN list                  # in
    | K_ALL                         # all
    ;

K_NOT : 'not' ;
K_IS : 'is' | 'eq' ;
K_NE : 'ne' ;
K_AND : 'and' ;
K_OR : 'or' ;
K_HAS_ROLES : 'has' [ \t\r\n]+ 'roles' ;
K_HAS : 'has' ;
K_ALL : 'all' ;
K_IN : 'in' ;
K_MATCHES : 'matches' ;

ID : '$'? [a-zA-Z_] [a-zA-Z0-9_.\-]* ;
LPAR : '(' ;
RPAR : ')' ;
COMMA : ',' ;

STRING
    : '"' ( '\\' . | ~["\\] )* '"'
    | '\'' ( '\\' . | ~['\\] )* '\''
    ;

WS : [ \t\r\n]+ -> skip ;
