/*
 * Holds a fixed table from grammar token names to the words an end user would type, and hands it
 * to the shared translator that the lexer and parser error handling use, so messages name keywords
 * rather than internal token names.
 */
package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.TokenTranslator;

import java.util.HashMap;
import java.util.Map;

/**
 * Translator for parser tokens.
 *
 */
/* package */ final class TopicRemovalTokenTranslator extends TokenTranslator {

    /**
     * The mappings between token definition names and human-readable tokens.
     */
    private static final Map<String, String> MAPPINGS = new HashMap<>(32);

    static {
        // Keys must match the grammar's token names exactly; a token name not listed gets no entry
        // from this table.
        MAPPINGS.put("K_AFTER", "after");
        MAPPINGS.put("K_AND", "and");
        MAPPINGS.put("K_CLOSES", "closes");
        MAPPINGS.put("K_FOR", "for");
        MAPPINGS.put("K_HAS", "has");
        MAPPINGS.put("K_LOCAL", "local");
        MAPPINGS.put("K_NO", "no");
        MAPPINGS.put("K_NO_UPDATES", "no updates");
        MAPPINGS.put("K_OR", "or");
        MAPPINGS.put("K_REMOVE", "remove");
        MAPPINGS.put("K_SESSION", "session");
        MAPPINGS.put("K_SUBSCRIPTIONS", "subscriptions");
        MAPPINGS.put("K_SUBSCRIPTIONS_LT", "subscriptions <");
        MAPPINGS.put("K_THIS", "this");
        MAPPINGS.put("K_THIS_SESSION_CLOSES", "this session closes");
        MAPPINGS.put("K_TIME", "time");
        MAPPINGS.put("K_TIME_AFTER", "time after");
        MAPPINGS.put("K_UPDATES", "updates");
        MAPPINGS.put("K_WHEN", "when");
        // Some entries describe a class of tokens rather than a literal, showing the shape
        // expected.
        MAPPINGS.put("PERIOD", "time period (e.g 5s, 20m, 4h, 2d)");
        MAPPINGS.put("TIME_UNIT", "s, m, h, or d");
        MAPPINGS.put("NUMBER", "a number");
        MAPPINGS.put("WS", "whitespace");
        MAPPINGS.put("LT", "<");
        MAPPINGS.put("NL", "newline");
        MAPPINGS.put("LPAR", "\u0028");
        MAPPINGS.put("RPAR", "\u0029");
        MAPPINGS.put("STRING", "a string");
    }

    /**
     * Constructor.
     */
    /* package */ TopicRemovalTokenTranslator() {
        // The map is static and filled once before any instance exists, so every translator gets
        // the same entries.
        super(MAPPINGS);
    }
}
