/*
 * Gives the parent TokenTranslator readable descriptions for the token names used by the
 * calculation expression grammar.
 */
package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.dsl.TokenTranslator;

import java.util.HashMap;
import java.util.Map;

final class TopicViewsCalculationTokenTranslator extends TokenTranslator {

    private static final Map<String, String> MAPPINGS;
    static {
        // Ten entries; a capacity of 24 keeps the map under its default resize threshold of 18.
        MAPPINGS = new HashMap<>(24);
        MAPPINGS.put("OPERATOR", "+,-,* or /");
        MAPPINGS.put("OPERAND", "json pointer or number");
        MAPPINGS.put("OPEN_BRACKET", "(");
        MAPPINGS.put("CLOSE_BRACKET", ")");
        MAPPINGS.put("WHITESPACE", "whitespace");
        MAPPINGS.put("JSON_POINTER", "json pointer");
        MAPPINGS.put("LONG_VALUE", "long value");
        MAPPINGS.put("DECIMAL_VALUE", "decimal value");
        MAPPINGS.put("DECIMAL", "decimal");
        MAPPINGS.put("EXPONENT", "exponent");
    }

    TopicViewsCalculationTokenTranslator() {
        super(MAPPINGS);
    }
}
