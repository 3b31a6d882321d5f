package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.dsl.TokenTranslator;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides translations when parsing the security DSL.
 * <p>
 * Translation map we have is of the form S -> "value" where S is the
 * name of the symbol as used by the grammar and the value is a String
 * representation either of the symbol or, more typically, the description
 * we want to supply for the symbol when we report on a parsing error.
 *
 */
public class SecurityTokenTranslator extends TokenTranslator {

    // CHECKSTYLE IGNORE LineLength
    private static final Map<String, String> MAPPINGS = new HashMap<String, String>();

    static {
        // Keys must match the grammar's token names exactly. The values are the wording shown for
        // each token in parse error messages.
        MAPPINGS.put("K_DEFAULT_PATH_PERMISSIONS", "default path permissions");
        MAPPINGS.put("K_DEISOLATE_PATH", "deisolate path");
        MAPPINGS.put("K_INCLUDES", "includes");
        MAPPINGS.put("K_ISOLATE_PATH", "isolate path");
        MAPPINGS.put("K_LANGUAGE_VERSION", "language version");
        MAPPINGS.put("K_LOCKED_BY_PRINCIPAL", "locked by principal");
        MAPPINGS.put("K_PERMISSIONS", "permissions");
        MAPPINGS.put("K_PERMISSIONS_FOR_PATH", "permissions for path");
        MAPPINGS.put("K_REMOVE", "remove");
        MAPPINGS.put("K_SET", "set");
        MAPPINGS.put("K_SET_ROLE", "set role");
        MAPPINGS.put("K_SET_ROLES_FOR", "set roles for");
        MAPPINGS.put("K_SET_ROLES_FOR_ANONYMOUS_SESSIONS", "set roles for anonymous sessions");
        MAPPINGS.put("K_SET_ROLES_FOR_NAMED_SESSIONS", "set roles for named sessions");
        // Shown as "path" only, although the symbol name covers topic or path.
        MAPPINGS.put("K_TOPIC_OR_PATH", "path");
        // Permission keywords are shown as their enum constant names, which are also the spellings
        // used in the DSL.
        MAPPINGS.put("K_AUTHENTICATE", "AUTHENTICATE");
        MAPPINGS.put("K_VIEW_SESSION", "VIEW_SESSION");
        MAPPINGS.put("K_MODIFY_SESSION", "MODIFY_SESSION");
        MAPPINGS.put("K_REGISTER_HANDLER", "REGISTER_HANDLER");
        MAPPINGS.put("K_CONTROL_SERVER", "CONTROL_SERVER");
        MAPPINGS.put("K_VIEW_SERVER", "VIEW_SERVER");
        MAPPINGS.put("K_VIEW_SECURITY", "VIEW_SECURITY");
        MAPPINGS.put("K_MODIFY_SECURITY", "MODIFY_SECURITY");
        MAPPINGS.put("K_READ_TOPIC_VIEWS", "READ_TOPIC_VIEWS");
        MAPPINGS.put("K_MODIFY_TOPIC_VIEWS", "MODIFY_TOPIC_VIEWS");
        MAPPINGS.put("K_READ_TOPIC", "READ_TOPIC");
        MAPPINGS.put("K_SELECT_TOPIC", "SELECT_TOPIC");
        MAPPINGS.put("K_UPDATE_TOPIC", "UPDATE_TOPIC");
        MAPPINGS.put("K_MODIFY_TOPIC", "MODIFY_TOPIC");
        MAPPINGS.put("K_SEND_TO_MESSAGE_HANDLER", "SEND_TO_MESSAGE_HANDLER");
        MAPPINGS.put("K_SEND_TO_SESSION", "SEND_TO_SESSION");
        MAPPINGS.put("K_QUERY_OBSOLETE_TIME_SERIES_EVENTS", "QUERY_OBSOLETE_TIME_SERIES_EVENTS");
        MAPPINGS.put("K_EDIT_TIME_SERIES_EVENTS", "EDIT_TIME_SERIES_EVENTS");
        MAPPINGS.put("K_EDIT_OWN_TIME_SERIES_EVENTS", "EDIT_OWN_TIME_SERIES_EVENTS");
        MAPPINGS.put("K_ACQUIRE_LOCK", "ACQUIRE_LOCK");
        MAPPINGS.put("K_EXPOSE_BRANCH", "EXPOSE_BRANCH");
        // The only version number given a mapping is 2.
        MAPPINGS.put("K_VERSION_2", "2");

        // Tokens that are not keywords get a description instead of their literal text, e.g. "a
        // string" for a quoted value.
        MAPPINGS.put("STRING", "a string");
        MAPPINGS.put("NL", "newline");
        MAPPINGS.put("WS", "whitespace");
        MAPPINGS.put("COMMENT", "comment");
        MAPPINGS.put("COMMA", ",");
    }

    /**
     * Constructor.
     */
    public SecurityTokenTranslator() {
        super(MAPPINGS);
    }
}
