/*
 * The security store language: one command a line, for example
 *
 *   set roles for anonymous sessions [ "CLIENT" ]
 *   set "ADMINISTRATOR" permissions [ CONTROL_SERVER VIEW_SERVER ]
 *   set "CLIENT" default path permissions [ READ_TOPIC SELECT_TOPIC ]
 *   set "CLIENT" path "a/b" permissions [ ]
 *   remove "CLIENT" permissions for path "a/b"
 *   set "ADMINISTRATOR" includes [ "OPERATOR" ]
 *   set role "ADMINISTRATOR" locked by principal "admin"
 *   isolate path "a"
 *   language version 2
 *
 * SecurityDSLParser maps the permission keywords by their token types, so
 * the lexer rules below keep their order: the two bracket literals and the
 * fifteen command keywords take types 1 to 17, the global permissions 18 to
 * 27 and the path permissions 28 to 38.
 */
grammar Security;

command
    : K_SET_ROLES_FOR_ANONYMOUS_SESSIONS roles                     # SetRolesForAnonymousSessions
    | K_SET_ROLES_FOR_NAMED_SESSIONS roles                         # SetRolesForNamedSessions
    | setRole K_PERMISSIONS globalPermissions                      # SetPermissions
    | setRole K_DEFAULT_PATH_PERMISSIONS pathPermissions           # SetDefaultPathPermissions
    | setRole K_TOPIC_OR_PATH path K_PERMISSIONS pathPermissions   # SetPathPermissions
    | setRole K_INCLUDES roles                                     # SetRoleIncludes
    | K_REMOVE role K_PERMISSIONS_FOR_PATH path                    # RemovePermissionsForPath
    | K_SET_ROLE role K_LOCKED_BY_PRINCIPAL lock                   # SetLockingPrincipalForRole
    | K_ISOLATE_PATH path                                          # IsolatePath
    | K_DEISOLATE_PATH path                                        # DeisolatePath
    | version                                                      # LanguageVersion
    ;

role
    : STRING
    ;

path
    : STRING
    ;

lock
    : STRING
    ;

setRole
    : K_SET STRING
    ;

globalPermission
    : K_AUTHENTICATE
    | K_VIEW_SESSION
    | K_MODIFY_SESSION
    | K_REGISTER_HANDLER
    | K_CONTROL_SERVER
    | K_VIEW_SERVER
    | K_VIEW_SECURITY
    | K_MODIFY_SECURITY
    | K_READ_TOPIC_VIEWS
    | K_MODIFY_TOPIC_VIEWS
    ;

pathPermission
    : K_READ_TOPIC
    | K_SELECT_TOPIC
    | K_UPDATE_TOPIC
    | K_MODIFY_TOPIC
    | K_SEND_TO_MESSAGE_HANDLER
    | K_SEND_TO_SESSION
    | K_QUERY_OBSOLETE_TIME_SERIES_EVENTS
    | K_EDIT_TIME_SERIES_EVENTS
    | K_EDIT_OWN_TIME_SERIES_EVENTS
    | K_ACQUIRE_LOCK
    | K_EXPOSE_BRANCH
    ;

roles
    : '[' (role (COMMA? role)*)? ']'
    ;

globalPermissions
    : '[' (globalPermission (COMMA? globalPermission)*)? ']'
    ;

pathPermissions
    : '[' (pathPermission (COMMA? pathPermission)*)? ']'
    ;

version
    : K_LANGUAGE_VERSION K_VERSION_2
    ;

commands
    : line (NL line)* EOF
    ;

line
    : command?
    ;

K_DEFAULT_PATH_PERMISSIONS : 'default' SP PATH SP 'permissions' ;
K_DEISOLATE_PATH : 'deisolate' SP PATH ;
K_INCLUDES : 'includes' ;
K_ISOLATE_PATH : 'isolate' SP PATH ;
K_LANGUAGE_VERSION : 'language' SP 'version' ;
K_LOCKED_BY_PRINCIPAL : 'locked' SP 'by' SP 'principal' ;
K_PERMISSIONS : 'permissions' ;
K_PERMISSIONS_FOR_PATH : 'permissions' SP 'for' SP PATH ;
K_REMOVE : 'remove' ;
K_SET : 'set' ;
K_SET_ROLE : 'set' SP 'role' ;
K_SET_ROLES_FOR : 'set' SP 'roles' SP 'for' ;
K_SET_ROLES_FOR_ANONYMOUS_SESSIONS : 'set' SP 'roles' SP 'for' SP 'anonymous' SP 'sessions' ;
K_SET_ROLES_FOR_NAMED_SESSIONS : 'set' SP 'roles' SP 'for' SP 'named' SP 'sessions' ;
K_TOPIC_OR_PATH : PATH ;

K_AUTHENTICATE : 'AUTHENTICATE' ;
K_VIEW_SESSION : 'VIEW_SESSION' ;
K_MODIFY_SESSION : 'MODIFY_SESSION' ;
K_REGISTER_HANDLER : 'REGISTER_HANDLER' ;
K_CONTROL_SERVER : 'CONTROL_SERVER' ;
K_VIEW_SERVER : 'VIEW_SERVER' ;
K_VIEW_SECURITY : 'VIEW_SECURITY' ;
K_MODIFY_SECURITY : 'MODIFY_SECURITY' ;
K_READ_TOPIC_VIEWS : 'READ_TOPIC_VIEWS' ;
K_MODIFY_TOPIC_VIEWS : 'MODIFY_TOPIC_VIEWS' ;

K_READ_TOPIC : 'READ_TOPIC' ;
K_SELECT_TOPIC : 'SELECT_TOPIC' ;
K_UPDATE_TOPIC : 'UPDATE_TOPIC' ;
K_MODIFY_TOPIC : 'MODIFY_TOPIC' ;
K_SEND_TO_MESSAGE_HANDLER : 'SEND_TO_MESSAGE_HANDLER' ;
K_SEND_TO_SESSION : 'SEND_TO_SESSION' ;
K_QUERY_OBSOLETE_TIME_SERIES_EVENTS : 'QUERY_OBSOLETE_TIME_SERIES_EVENTS' ;
K_EDIT_TIME_SERIES_EVENTS : 'EDIT_TIME_SERIES_EVENTS' ;
K_EDIT_OWN_TIME_SERIES_EVENTS : 'EDIT_OWN_TIME_SERIES_EVENTS' ;
K_ACQUIRE_LOCK : 'ACQUIRE_LOCK' ;
K_EXPOSE_BRANCH : 'EXPOSE_BRANCH' ;

K_VERSION_2 : '2' ;

STRING
    : '"' ( '\\' . | ~["\\\r\n] )* '"'
    | '\'' ( '\\' . | ~['\\\r\n] )* '\''
    ;

COMMA : ',' ;
NL : '\r'? '\n' | '\r' ;
WS : [ \t]+ -> skip ;
COMMENT : '#' ~[\r\n]* -> skip ;

fragment SP : [ \t]+ ;
fragment PATH : 'path' | 'topic' ;
