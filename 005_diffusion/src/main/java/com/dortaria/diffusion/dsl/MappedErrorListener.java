/*
 * Rewrites ANTLR error messages so token symbolic names read as translated display text, then
 * hands the line, column and new message to a subclass's handleError. Subclasses choose whether to
 * throw or to collect.
 */
package com.dortaria.diffusion.dsl;

import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Vocabulary;

abstract class MappedErrorListener extends AbstractErrorListener {

    private final TokenTranslator theTranslator;

    MappedErrorListener(TokenTranslator translator) {
        theTranslator = translator;
    }

    @Override
    public final void syntaxError(
        Recognizer<?, ?> lexer,
        Object offendingSymbol,
        int line,
        int charPositionInLine,
        String msg,
        RecognitionException ex) {
        Vocabulary vocabulary = lexer.getVocabulary();

        String friendlyMsg = msg;
        // Scans every token type in the vocabulary; each symbolic name found anywhere in the
        // message is replaced by tokenDisplay's text for that type.
        for (int i = 0; i <= vocabulary.getMaxTokenType(); i++) {
            String symbolic = vocabulary.getSymbolicName(i);
            if (symbolic != null && msg.contains(symbolic)) {
                String replacement = theTranslator.tokenDisplay(new CommonToken(i), vocabulary);
                // Names with no mapping are skipped, because translate then returns the name
                // itself.
                if (!replacement.equals(symbolic)) {
                    friendlyMsg = friendlyMsg.replace(symbolic, replacement);
                }
            }
        }

        // Only input mismatches have an expected-token set to append; with TestTokenTranslator's
        // map this adds, for example, " [expecting: {an integer, last}]".
        if (ex instanceof InputMismatchException) {
            friendlyMsg += " [expecting: " + theTranslator.expectedTokensDisplay(vocabulary, ex.getExpectedTokens()) + "]";
        }

        handleError(line, charPositionInLine, friendlyMsg);
    }

    /**
     * Receives the already translated message; implementations either throw it or record it.
     */
    protected abstract void handleError(int line, int charPosition, String message);
}
