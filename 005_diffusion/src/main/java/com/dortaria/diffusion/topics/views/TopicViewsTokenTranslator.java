/*
 * Supplies a fixed table from grammar token names to short human-readable text, which a static
 * initializer fills once and each new instance hands to the TokenTranslator superclass
 * constructor. Every instance receives the same map, so an entry added here applies to all
 * translators of this kind.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.dsl.TokenTranslator;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to translate grammar token names to a more readable version.
 *
 */
final class TopicViewsTokenTranslator extends TokenTranslator {

    /**
     * Holds the 59 entries below and is only written during class initialization.
     */
    private static final Map<String, String> MAPPINGS = new HashMap<>(64);
    static
    {
        MAPPINGS.put("SINGLE_QUOTE", "'");
        MAPPINGS.put("DOUBLE_QUOTE", "\"");
        MAPPINGS.put("DIRECTIVE_START", "<");
        MAPPINGS.put("DIRECTIVE_END", ">");
        MAPPINGS.put("PATH_FRAGMENT", "path fragment");
        MAPPINGS.put("PARAMETERS_START", "(");
        MAPPINGS.put("PARAMETERS_END", ")");
        MAPPINGS.put("VALUE_DIRECTIVE", "value");
        MAPPINGS.put("PARAMETER", "a parameter");
        MAPPINGS.put("PATH_DIRECTIVE", "path directive");
        MAPPINGS.put("SCALAR_DIRECTIVE", "scalar directive");
        MAPPINGS.put("EXPAND_DIRECTIVE", "expand directive");
        MAPPINGS.put("FROM", "from");
        MAPPINGS.put("TO", "to");
        MAPPINGS.put("AT", "at");
        MAPPINGS.put("KEY", "key");
        MAPPINGS.put("OPEN_PROC", "{");
        MAPPINGS.put("PROCESS_STRING", "process string");
        MAPPINGS.put("CLOSE_PROC", "}");
        MAPPINGS.put("DELAY_BY", "delay by");
        MAPPINGS.put("HOUR", "hour");
        MAPPINGS.put("HOURS", "hours");
        MAPPINGS.put("MAP", "map");
        MAPPINGS.put("MINUTE", "minute");
        MAPPINGS.put("MINUTES", "minutes");
        MAPPINGS.put("ONE_UPDATE_EVERY", "one update every");
        MAPPINGS.put("PRESERVE_TOPICS", "preserve topics");
        MAPPINGS.put("SECOND", "second");
        MAPPINGS.put("SECONDS", "seconds");
        MAPPINGS.put("SEPARATOR", "separator");
        MAPPINGS.put("THROTTLE_TO", "throttle to");
        MAPPINGS.put("UPDATES_EVERY", "updates every");
        MAPPINGS.put("WITH_PROPERTIES", "with properties");
        MAPPINGS.put("AS", "as");
        MAPPINGS.put("INSERT", "insert");
        MAPPINGS.put("DEFAULT", "default");
        MAPPINGS.put("TOPIC_TYPE", "type");
        MAPPINGS.put("DOUBLE_TYPE", "double");
        MAPPINGS.put("INT64_TYPE", "int64");
        MAPPINGS.put("JSON_TYPE", "json");
        MAPPINGS.put("STRING_TYPE", "string");
        MAPPINGS.put("TIME_SERIES_TYPE", "time_series");
        MAPPINGS.put("BINARY_TYPE", "binary");
        MAPPINGS.put("PATCH", "patch");
        MAPPINGS.put("PROCESS", "process");
        MAPPINGS.put("COLON", ":");
        MAPPINGS.put("COMMA", ",");
        // INTEGER, PARAMETER and STRING read as phrases with an article rather than literal text,
        // because each stands for a class of input, not one fixed spelling.
        MAPPINGS.put("INTEGER", "an integer");
        MAPPINGS.put("ONE", "1");
        MAPPINGS.put("SIX", "6");
        MAPPINGS.put("FOUR", "4");
        MAPPINGS.put("UNDERLINE", "_");
        MAPPINGS.put("WHITESPACE", "whitespace");
        MAPPINGS.put("STRING", "a string");
        // These entries reuse the text of tokens above, for example SINGLE_QUOTED_STRING_END and
        // SINGLE_QUOTE both read as "'", so two token names can translate to identical text.
        MAPPINGS.put("SINGLE_QUOTED_STRING_END", "'");
        MAPPINGS.put("DOUBLE_QUOTED_STRING_END", "\"");
        MAPPINGS.put("PMD_DIRECTIVE_END", ">");
        MAPPINGS.put("VMC_DIRECTIVE_START", "<");
        MAPPINGS.put("P_PARAMETERS_END", ")");
    }

    /**
     * The static initializer has already filled MAPPINGS by the time any constructor runs, so the
     * superclass always receives the complete table.
     */
    TopicViewsTokenTranslator() {
        super(MAPPINGS);
    }
}
