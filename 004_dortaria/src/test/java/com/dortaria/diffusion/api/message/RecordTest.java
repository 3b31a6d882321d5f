/*
 * Checks that a record built with a value only for its required field lists and indexes just that
 * one value.
 */
package com.dortaria.diffusion.api.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.record.MRecordMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Records made from metadata with an optional field.
 */
class RecordTest {

    @Test
    void indexesNoUnsetOptionalField() throws Exception {
        final MRecordMessage message = new MRecordMessage("m");
        final MRecord metadata = message.addRecord("r");
        metadata.addField("a");
        metadata.addField("b", new Multiplicity(0, 1));

        // The null stands for the optional field b, left unset; index 1 then lies past the single
        // field and must raise MessageException.
        final Record record = new Record(message, "x", null);

        assertEquals(List.of("x"), record.getFields());
        assertEquals("x", record.getField(0));
        assertThrows(MessageException.class, () -> record.getField(1));
    }
}
