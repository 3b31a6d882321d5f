/*
 * The system authentication store language: one command a line, for
 * example
 *
 *   add principal "admin" "password" [ "ADMINISTRATOR" ]
 *   add principal "control" encrypted "..." [ "CONTROL" ] locked by "admin"
 *   assign roles "admin" [ "ADMINISTRATOR" "OPERATOR" ]
 *   allow anonymous connections [ "CLIENT" ]
 *   trust client proposed property "Department" if value in [ "a" "b" ]
 *   trust client proposed property "Location" if value matches "[A-Z]+"
 *   ignore client proposed property "Department"
 */
grammar SystemAuthentication;

command
    : K_ADD_PRINCIPAL principal password roles?                                     # AddPrincipal
    | K_ADD_PRINCIPAL principal K_ENCRYPTED password roles?                         # AddPrincipalEncrypted
    | K_ADD_PRINCIPAL principal password roles? K_LOCKED_BY lockPrincipal           # AddPrincipalLocked
    | K_ADD_PRINCIPAL principal K_ENCRYPTED password roles? K_LOCKED_BY lockPrincipal # AddPrincipalEncryptedLocked
    | K_REMOVE_PRINCIPAL principal                                                  # RemovePrincipal
    | K_ASSIGN_ROLES principal roles                                                # AssignRoles
    | K_SET_PASSWORD principal password                                             # SetPassword
    | K_VERIFY_PASSWORD principal password                                          # VerifyPassword
    | K_ALLOW K_ANONYMOUS_CONNECTIONS roles?                                        # AllowAnonymous
    | K_ABSTAIN K_ANONYMOUS_CONNECTIONS                                             # AbstainAnonymous
    | K_DENY K_ANONYMOUS_CONNECTIONS                                                # DenyAnonymous
    | K_TRUST_CLIENT_PROPOSED_PROPERTY property K_IF_VALUE_IN propertyValues        # TrustClientProposedPropertyIn
    | K_TRUST_CLIENT_PROPOSED_PROPERTY property K_IF_VALUE_MATCHES regex            # TrustClientProposedPropertyMatches
    | K_IGNORE_CLIENT_PROPOSED_PROPERTY property                                    # IgnoreClientProposedProperty
    ;

principal
    : STRING
    ;

password
    : STRING
    ;

role
    : STRING
    ;

lockPrincipal
    : STRING
    ;

property
    : STRING
    ;

propertyValue
    : STRING
    ;

regex
    : STRING
    ;

roles
    : '[' (role (COMMA? role)*)? ']'
    ;

propertyValues
    : '[' (propertyValue (COMMA? propertyValue)*)? ']'
    ;

commands
    : line (NL line)* EOF
    ;

line
    : command?
    ;

K_ADD_PRINCIPAL : 'add' SP 'principal' ;
K_ASSIGN_ROLES : 'assign' SP 'roles' ;
K_REMOVE_PRINCIPAL : 'remove' SP 'principal' ;
K_ANONYMOUS_CONNECTIONS : 'anonymous' SP 'connections' ;
K_SET_PASSWORD : 'set' SP 'password' ;
K_VERIFY_PASSWORD : 'verify' SP 'password' ;
K_ALLOW : 'allow' ;
K_ABSTAIN : 'abstain' ;
K_DENY : 'deny' ;
K_ENCRYPTED : 'encrypted' ;
K_LOCKED_BY : 'locked' SP 'by' ;
K_TRUST_CLIENT_PROPOSED_PROPERTY : 'trust' SP 'client' SP 'proposed' SP 'property' ;
K_IGNORE_CLIENT_PROPOSED_PROPERTY : 'ignore' SP 'client' SP 'proposed' SP 'property' ;
K_IF_VALUE_IN : 'if' SP 'value' SP 'in' ;
K_IF_VALUE_MATCHES : 'if' SP 'value' SP 'matches' ;

STRING
    : '"' ( '\\' . | ~["\\\r\n] )* '"'
    | '\'' ( '\\' . | ~['\\\r\n] )* '\''
    ;

COMMA : ',' ;
NL : '\r'? '\n' | '\r' ;
WS : [ \t]+ -> skip ;
COMMENT : '#' ~[\r\n]* -> skip ;

fragment SP : [ \t]+ ;
