/*
 * Replaces three of ANTLR's default error reports so that both the token found and the set
 * expected pass through the TokenTranslator. Each report reaches the parser's error listeners
 * through notifyErrorListeners with the offending token, while recovery itself stays with
 * DefaultErrorStrategy.
 */
package com.dortaria.diffusion.dsl;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.Vocabulary;

final class MappedErrorStrategy extends DefaultErrorStrategy {

    private final TokenTranslator theTranslator;

    MappedErrorStrategy(TokenTranslator translator) {
        theTranslator = translator;
    }

    /**
     * Example with TestTokenTranslator: an unexpected INT where K_LAST or K_LIMIT was expected
     * reads "mismatched input 'an integer' expecting {last, limit}".
     */
    @Override
    public void reportInputMismatch(Parser parser, InputMismatchException ex) {
        Vocabulary vocabulary = parser.getVocabulary();
        Token token = ex.getOffendingToken();
        parser.notifyErrorListeners(
            token,
            "mismatched input '" +
                theTranslator.tokenDisplay(token, vocabulary) +
                "' expecting " +
                theTranslator.expectedTokensDisplay(vocabulary, ex.getExpectedTokens()),
            ex);
    }

    @Override
    public void reportMissingToken(Parser parser) {
        // While an error condition is open, further reports are suppressed until recovery ends, so
        // one fault yields one message.
        if (inErrorRecoveryMode(parser)) {
            return;
        }
        // Enters error recovery mode, so the guard above suppresses the reports that follow.
        beginErrorCondition(parser);
        Vocabulary vocabulary = parser.getVocabulary();
        // The current token is the one that the missing token should have come before.
        Token token = parser.getCurrentToken();
        parser.notifyErrorListeners(
            token,
            "missing '" +
                theTranslator.expectedTokensDisplay(vocabulary, getExpectedTokens(parser)) +
                "' at " +
                theTranslator.tokenDisplay(token, vocabulary),
            null);
    }

    @Override
    public void reportUnwantedToken(Parser parser) {
        // Same guard as in reportMissingToken, so cascaded errors are not reported twice.
        if (inErrorRecoveryMode(parser)) {
            return;
        }
        beginErrorCondition(parser);
        Vocabulary vocabulary = parser.getVocabulary();
        // Here the current token is the extra one the parser is about to skip.
        Token token = parser.getCurrentToken();
        parser.notifyErrorListeners(
            token,
            "extraneous input '" +
                theTranslator.tokenDisplay(token, vocabulary) +
                "' expecting " +
                theTranslator.expectedTokensDisplay(vocabulary, getExpectedTokens(parser)),
            null);
    }
}
