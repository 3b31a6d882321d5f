/*
 * Gives a TokenTranslator a table from the grammar's token names to readable wording. Keyword
 * tokens map to the exact phrases they match, and other token kinds map to short descriptions such
 * as "a string" or "newline".
 */
package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.dsl.TokenTranslator;

import java.util.HashMap;
import java.util.Map;

public class SystemAuthenticationTokenTranslator extends TokenTranslator {

    /**
     * The table is filled once in the static block below, before any constructor runs, and every
     * instance passes this same map to TokenTranslator.
     */
    private static final Map<String, String> MAPPINGS = new HashMap<>();

    static {
        //fixed strings
        MAPPINGS.put("K_ADD_PRINCIPAL", "add principal");
        MAPPINGS.put("K_ASSIGN_ROLES", "assign roles");
        MAPPINGS.put("K_REMOVE_PRINCIPAL", "remove principal");
        MAPPINGS.put("K_ANONYMOUS_CONNECTIONS", "anonymous connections");
        MAPPINGS.put("K_SET_PASSWORD", "set password");
        MAPPINGS.put("K_VERIFY_PASSWORD", "verify password");
        MAPPINGS.put("K_ALLOW", "allow");
        MAPPINGS.put("K_ABSTAIN", "abstain");
        MAPPINGS.put("K_DENY", "deny");
        MAPPINGS.put("K_ENCRYPTED", "encrypted");
        MAPPINGS.put("K_LOCKED_BY", "locked by");
        MAPPINGS.put("K_TRUST_CLIENT_PROPOSED_PROPERTY", "trust client proposed property");
        MAPPINGS.put("K_IGNORE_CLIENT_PROPOSED_PROPERTY", "ignore client proposed property");
        MAPPINGS.put("K_IF_VALUE_IN", "if value in");
        MAPPINGS.put("K_IF_VALUE_MATCHES", "if value matches");

        //token descriptions
        MAPPINGS.put("STRING", "a string");
        // From here on the values describe what a token is rather than its literal text, except
        // COMMA, which maps to its symbol.
        MAPPINGS.put("NL", "newline");
        MAPPINGS.put("WS", "whitespace");
        MAPPINGS.put("COMMENT", "comment");
        MAPPINGS.put("COMMA", ",");
    }

    /**
     * Create a new system authentication token translator.
     */
    public SystemAuthenticationTokenTranslator() {
        // The shared static table is handed to the base class unchanged.
        super(MAPPINGS);
    }
}
