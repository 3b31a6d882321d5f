/*
 * Supplies readable descriptions for the process grammar's token names. The mapping is passed to
 * the TokenTranslator superclass, and ProcessParserImpl hands an instance to both the lexer and
 * the parser. When parsing fails, the error messages can then say "a json pointer" instead of
 * JSON_POINTER.
 */
package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.dsl.TokenTranslator;

import java.util.HashMap;
import java.util.Map;

final class TopicViewsProcessTokenTranslator extends TokenTranslator {
    
    /**
     * This static map is filled once, when the class loads, and every instance uses it.
     */
    private static final Map<String, String> MAPPINGS = new HashMap<>(24);
    
    static {
        MAPPINGS.put("IF", "if");
        // Where a keyword has two spellings, both are named in one description.
        MAPPINGS.put("ELSF", "elsf or elseif");
        MAPPINGS.put("ELSE", "else");
        MAPPINGS.put("SET", "set");
        MAPPINGS.put("REMOVE", "remove");
        MAPPINGS.put("CLEAR", "clear");
        MAPPINGS.put("COPY", "copy");
        MAPPINGS.put("CONTINUE", "continue");
        MAPPINGS.put("CALC", "calc");
        MAPPINGS.put("FORMAT", "format or f");
        MAPPINGS.put("SEMICOLON", ";");
        MAPPINGS.put("OPEN_BRACKET", "(");
        MAPPINGS.put("CLOSE_BRACKET", ")");
        MAPPINGS.put("COMMA", ",");
        MAPPINGS.put("JSON_POINTER", "a json pointer");
        MAPPINGS.put("WHITESPACE", "whitespace");
        MAPPINGS.put("LONG_VALUE", "a long value");
        MAPPINGS.put("DECIMAL_VALUE", "a decimal value");
        MAPPINGS.put("BOOLEAN_VALUE", "true or false");
        MAPPINGS.put("NULL_VALUE", "null");
        MAPPINGS.put("STRING", "a string");
        MAPPINGS.put("DECIMAL", "a decimal");
        MAPPINGS.put("EXPONENT", "exponent expression");
    }

    TopicViewsProcessTokenTranslator() {
        super(MAPPINGS);
    }

}
