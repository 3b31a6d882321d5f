/*
 * Parses a string from the expression rule with the generated TestGrammar lexer and parser, either
 * collecting errors or throwing on the first one. Each call replaces the stored lexer and parser,
 * and in collecting mode also the error list, which the getters then expose. The nested translator
 * gives readable names for the grammar's tokens.
 */
package com.dortaria.diffusion.dsl;

import com.dortaria.diffusion.server.dsl.generated.TestGrammarLexer;
import com.dortaria.diffusion.server.dsl.generated.TestGrammarParser;

import java.util.HashMap;
import java.util.Map;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

final class TestParser {

    private static final TokenTranslator TOKEN_TRANSLATOR = new TestTokenTranslator();

    private ParserErrors errors;
    private TestGrammarLexer lexer;
    private TestGrammarParser parser;

    void parse(String input) throws ParserException {
        // A fresh ParserErrors for each call keeps errors from earlier inputs out of this result;
        // the lexer and parser share it.
        errors = new ParserErrors();
        lexer = new TestGrammarLexer(CharStreams.fromString(input));
        ParserUtils.prepareLexer(lexer, TOKEN_TRANSLATOR, errors);
        parser = new TestGrammarParser(new CommonTokenStream(lexer));
        ParserUtils.prepareParser(parser, TOKEN_TRANSLATOR, errors);

        // Errors do not stop the parse here; ANTLR recovers, and the recorded errors are checked
        // afterwards.
        parser.expression();

        if (errors.hasErrors()) {
            throw new ParserException(errors);
        }
    }

    /**
     * Throws IllegalArgumentException at the first lexer or parser error; the errors field is left
     * as it was after any earlier parse call, or null.
     */
    void parseWithException(String input) {
        lexer = new TestGrammarLexer(CharStreams.fromString(input));
        ParserUtils.prepareExceptionLexer(lexer, TOKEN_TRANSLATOR);
        parser = new TestGrammarParser(new CommonTokenStream(lexer));
        ParserUtils.prepareExceptionParser(parser, TOKEN_TRANSLATOR);

        parser.expression();
    }

    /**
     * Null until parse has run.
     */
    public ParserErrors getErrors() {
        return errors;
    }

    public TestGrammarParser getParser() {
        return parser;
    }

    /**
     * Maps grammar symbolic names to display text; names without a mapping are shown unchanged.
     */
    private static final class TestTokenTranslator extends TokenTranslator {
        private static final Map<String, String> MAPPINGS = new HashMap<>();

        static {
            MAPPINGS.put("WS", "whitespace");
            MAPPINGS.put("INT", "an integer");
            MAPPINGS.put("TIME_UNIT", "h, m, s, or ms");
            MAPPINGS.put("K_LAST", "last");
            MAPPINGS.put("K_LIMIT", "limit");
        }

        private TestTokenTranslator() {
            super(MAPPINGS);
        }
    }
}
