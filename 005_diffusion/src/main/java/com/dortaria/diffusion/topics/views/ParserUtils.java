package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser;

import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Helper functions for topic view parser.
 */
final class ParserUtils {

    private ParserUtils() {
    }

    /**
     * Decodes a string from the parser.
     *
     * @param str  STRING ctx
     * @return  string value
     */
    static String contextToString(TopicViewSpecificationParser.StringContext str) {
        final TerminalNode s = str.STRING();
        // A missing STRING token decodes to the empty string.
        return s == null ? "" : handleEscapedCharacters(s.getText());
    }

    /**
     * Decodes escaped characters.
     *
     * @param escapedText  quoted string
     * @return  decoded string
     */
    static String handleEscapedCharacters(String escapedText) {
        // Drops each backslash and keeps the character after it, so a\"b becomes a"b and a\\b
        // becomes a\b; a trailing backslash is removed.
        return escapedText.replaceAll("\\\\(.)?", "$1");
    }

}
