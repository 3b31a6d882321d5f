/*
 * Gives TokenTranslator a table that maps grammar token names to the words shown to users, so an
 * error message shows "property name" instead of ID or "a string" instead of STRING.
 */
package com.dortaria.diffusion.clients.properties.parser;

import com.dortaria.diffusion.dsl.TokenTranslator;

import java.util.HashMap;
import java.util.Map;

/**
 * Translate the keywords and tokens.
 */
final class SessionFilterMessageTranslator extends TokenTranslator {

    private static final Map<String, String> MAPPINGS = new HashMap<>();

    static {
        MAPPINGS.put("K_NOT", "not");
        MAPPINGS.put("K_IS", "is or eq");
        MAPPINGS.put("K_NE", "ne");
        MAPPINGS.put("K_AND", "and");
        MAPPINGS.put("K_OR", "or");
        MAPPINGS.put("K_HAS_ROLES", "has roles");
        MAPPINGS.put("K_HAS", "has");
        MAPPINGS.put("K_ALL", "all");
        MAPPINGS.put("K_IN", "in");
        MAPPINGS.put("ID", "property name");
        MAPPINGS.put("LPAR", "(");
        MAPPINGS.put("RPAR", ")");
        MAPPINGS.put("COMMA", ",");
        MAPPINGS.put("STRING", "a string");
    }

    /**
     * Passes the static table, filled once in the static block, to the superclass.
     */
    SessionFilterMessageTranslator() {
        super(MAPPINGS);
    }
}
