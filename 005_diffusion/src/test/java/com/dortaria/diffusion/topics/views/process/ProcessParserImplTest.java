package com.dortaria.diffusion.topics.views.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.json.JSONPatcherImpl;

import org.junit.jupiter.api.Test;

/**
 * The topic view process language: a conditional with both branches is parsed into its
 * operations, and a set without a value is refused with an error report.
 */
class ProcessParserImplTest {

    @Test
    void parsesAnIfElseProcessAndRejectsASetWithoutAValue() throws ParserException {
        final ProcessParser parser =
            new ProcessParserImpl(new JSONPatcherImpl(new CborIndexCacheImpl(), new DataTypesImpl()));

        final TopicViewProcess process = parser.parseProcess(
            "if '/price > 10' { set(/band, \"high\") } else { remove(/band) }");
        assertEquals("if \"/price > 10\" set(/band,high) else remove(/band)", process.toString());

        final ParserException e = assertThrows(ParserException.class, () -> parser.parseProcess("set(/a)"));
        assertFalse(e.getErrors().isEmpty());
    }
}
