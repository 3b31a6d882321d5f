/*
 * Records each parser syntax error in a shared ParserErrors with ANTLR's line, column and message
 * unchanged; any translation has to happen in the error strategy before the message reaches this
 * listener.
 */
package com.dortaria.diffusion.dsl;

import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

final class SimpleErrorCollector extends AbstractErrorListener {

    private final ParserErrors theErrors;

    SimpleErrorCollector(ParserErrors errors) {
        theErrors = errors;
    }

    @Override
    public void syntaxError(
        Recognizer<?, ?> parser,
        Object offendingSymbol,
        int line,
        int charPositionInLine,
        String msg,
        RecognitionException ex) {
        theErrors.add(line, charPositionInLine, msg);
    }

}
