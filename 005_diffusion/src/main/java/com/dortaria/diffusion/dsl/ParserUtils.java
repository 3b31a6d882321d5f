/*
 * Wires ANTLR lexers and parsers to this package's error handling, either collecting errors into a
 * ParserErrors or throwing on the first one. Each method removes the existing listeners first, so
 * ANTLR's default console listener is not also called.
 */
package com.dortaria.diffusion.dsl;

import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Parser;

public final class ParserUtils {

    private ParserUtils() {
    }

    public static void prepareLexer(Lexer lexer, TokenTranslator translator, ParserErrors errors) {
        lexer.removeErrorListeners();
        lexer.addErrorListener(new MappedErrorCollector(translator, errors));
    }

    /**
     * Mismatch, missing and extraneous token messages are translated by MappedErrorStrategy before
     * they reach the plain collector.
     */
    public static void prepareParser(Parser parser, TokenTranslator translator, ParserErrors errors) {
        parser.removeErrorListeners();
        parser.addErrorListener(new SimpleErrorCollector(errors));
        parser.setErrorHandler(new MappedErrorStrategy(translator));
    }

    public static void prepareExceptionLexer(Lexer lexer, TokenTranslator translator) {
        lexer.removeErrorListeners();
        lexer.addErrorListener(new ExceptionMappedErrorListener(translator));
    }

    /**
     * The throwing variant keeps the same split: the strategy translates and the listener throws.
     */
    public static void prepareExceptionParser(Parser parser, TokenTranslator translator) {
        parser.removeErrorListeners();
        parser.addErrorListener(new ExceptionErrorListener());
        parser.setErrorHandler(new MappedErrorStrategy(translator));
    }

}
