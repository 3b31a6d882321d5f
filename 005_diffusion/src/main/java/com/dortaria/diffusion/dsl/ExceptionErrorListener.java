/*
 * Turns each ANTLR syntax error reported to it into an IllegalArgumentException, so parsing stops
 * at the first error.
 */
package com.dortaria.diffusion.dsl;

import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

final class ExceptionErrorListener extends AbstractErrorListener {

    @Override
    public void syntaxError(
        Recognizer<?, ?> parser,
        Object offendingSymbol,
        int line,
        int charPositionInLine,
        String message,
        RecognitionException ex) {
        // ANTLR reports the line as 1-based and the column as 0-based, so an error there reads
        // "... at 1:0".
        throw new IllegalArgumentException(message + " at " + line + ":" + charPositionInLine);
    }

}
