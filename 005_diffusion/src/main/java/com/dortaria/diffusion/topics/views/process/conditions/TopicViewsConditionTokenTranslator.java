/*
 * Supplies the superclass with a fixed table from condition grammar token names to readable
 * descriptions, such as EQUALS to "eq or =". The table is filled once in a static block and shared
 * by every instance.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.dsl.TokenTranslator;

import java.util.HashMap;
import java.util.Map;

/**
 * A token translator for topic views conditions.
 */
final class TopicViewsConditionTokenTranslator extends TokenTranslator {

    /**
     * Keys name grammar tokens; values list the spellings or kinds of input each token accepts,
     * with alternatives joined by "or".
     */
    private static final Map<String, String> MAPPINGS = new HashMap<>(24);
    static {
        MAPPINGS.put("EQUALS", "eq or =");
        MAPPINGS.put("NOT_EQUALS", "ne or !=");
        MAPPINGS.put("GREATER_THAN", "gt or >");
        MAPPINGS.put("GREATER_THAN_OR_EQUALS", "ge or >=");
        MAPPINGS.put("LESS_THAN", "lt or <");
        MAPPINGS.put("LESS_THAN_OR_EQUALS", "le or <=");
        MAPPINGS.put("MATCHES", "matches or =~");
        MAPPINGS.put("AND", "and or &");
        MAPPINGS.put("OR", "or or |");
        MAPPINGS.put("NOT", "not");
        MAPPINGS.put("OPEN_BRACKET", "(");
        MAPPINGS.put("CLOSE_BRACKET", ")");
        // Entries without a fixed spelling, like JSON_POINTER or STRING_VALUE, describe the kind
        // of text expected instead.
        MAPPINGS.put("JSON_POINTER", "a json pointer");
        MAPPINGS.put("WHITESPACE", "whitespace");
        MAPPINGS.put("BOOLEAN_VALUE", "true or false");
        MAPPINGS.put("STRING_VALUE", "a string");
        MAPPINGS.put("NULL_VALUE", "null");
        MAPPINGS.put("LONG_VALUE", "a long value");
        MAPPINGS.put("DECIMAL_VALUE", "a decimal value");
        MAPPINGS.put("DECIMAL", "decimal");
        MAPPINGS.put("EXPONENT", "an exponent");
    }

    TopicViewsConditionTokenTranslator() {
        super(MAPPINGS);
    }
}
