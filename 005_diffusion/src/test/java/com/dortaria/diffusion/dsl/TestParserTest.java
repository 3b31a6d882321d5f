/*
 * Parses a valid range expression and checks the token sequence it produced, then reuses the same
 * parser on an input that stops where an integer is expected and checks the single translated
 * error report carried by the thrown exception.
 */
package com.dortaria.diffusion.dsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.server.dsl.generated.TestGrammarLexer;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.junit.jupiter.api.Test;

class TestParserTest {

    @Test
    void parsesARangeAndCollectsTranslatedErrors() throws Exception {
        TestParser parser = new TestParser();

        parser.parse("last 5m limit 2");
        assertFalse(parser.getErrors().hasErrors());
        TokenStream tokens = parser.getParser().getTokenStream();
        // The stream holds every token the lexer made, ending with EOF, so "5m" must split into an
        // INT followed by a TIME_UNIT.
        assertEquals(
            List.of(TestGrammarLexer.K_LAST, TestGrammarLexer.INT, TestGrammarLexer.TIME_UNIT,
                TestGrammarLexer.K_LIMIT, TestGrammarLexer.INT, Token.EOF),
            IntStream.range(0, tokens.size()).mapToObj(i -> tokens.get(i).getType())
                .collect(Collectors.toList()));

        ParserException e = assertThrows(ParserException.class, () -> parser.parse("limit"));
        List<ErrorReport> errors = e.getErrors();
        assertEquals(1, errors.size(), errors.toString());
        assertEquals(1, errors.get(0).getLine());
        assertEquals(5, errors.get(0).getColumn());
        assertTrue(errors.get(0).getMessage().contains("an integer"), errors.toString());
    }
}
