/*
 * Turns ANTLR token types into readable text for error messages, using a map from symbolic names
 * to display strings supplied by a subclass. tokenDisplay describes a single token and
 * expectedTokensDisplay describes a set of token types; both try the symbolic name first, then the
 * literal name.
 */
package com.dortaria.diffusion.dsl;

import java.util.Map;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.misc.IntervalSet;

public abstract class TokenTranslator {
    private final Map<String, String> theTranslationMap;

    protected TokenTranslator(Map<String, String> translationMap) {
        theTranslationMap = translationMap;
    }

    /**
     * Names absent from the map are returned as given.
     */
    public String translate(String symbolicName) {
        return theTranslationMap.getOrDefault(symbolicName, symbolicName);
    }

    public final String tokenDisplay(Token token, Vocabulary vocabulary) {
        if (token == null) {
            return "<no token>";
        }

        int tokenType = token.getType();

        // End of input is shown as EOF and is never translated.
        if (tokenType == Token.EOF) {
            return "EOF";
        } else {
            String symbolicName = vocabulary.getSymbolicName(tokenType);
            if (symbolicName != null) {
                return translate(symbolicName);
            }

            String literal = vocabulary.getLiteralName(tokenType);
            if (literal != null) {
                // Literal names carry ANTLR's surrounding quotes, which are stripped here, so '('
                // is shown as (.
                return literal.replaceAll("^'|'$", "");
            } else {
                // Tokens with neither name fall back to their matched text in quotes.
                return "'" + token.getText() + "'";
            }
        }
    }

    public final String expectedTokensDisplay(Vocabulary vocabulary, IntervalSet expectedTokens) {
        // Example with TestTokenTranslator's map: the types for INT and K_LIMIT give "{an integer,
        // limit}", and an empty set gives "{}".
        return expectedTokens.toList()
            .stream()
            .map(type -> {
                String symbolic = vocabulary.getSymbolicName(type);
                if (symbolic != null) {
                    return translate(symbolic);
                }

                String literal = vocabulary.getLiteralName(type);
                // Unlike in tokenDisplay, no token text is available here, so an unnamed type is
                // shown as its number.
                return literal != null ? literal.replaceAll("^'|'$", "") : "token type " + type;
            })
            .collect(Collectors.joining(", ", "{", "}"));
    }
}
