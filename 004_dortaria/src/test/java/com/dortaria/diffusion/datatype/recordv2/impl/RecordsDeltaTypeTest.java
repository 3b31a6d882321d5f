/*
 * Checks that a records delta read from a slice of a larger array writes only that slice, and that
 * applying the no-change delta returns the old value itself.
 */
package com.dortaria.diffusion.datatype.recordv2.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dortaria.diffusion.datatype.recordv2.RecordsDelta;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Serialising record deltas.
 */
class RecordsDeltaTypeTest {

    @Test
    void writeDeltaWritesOnlyTheDeltaBytes() throws Exception {
        final RecordsDeltaType type = new RecordsDeltaType();
        final byte[] message = {'h', 'd', 'r', 'a', RecordsUtils.FIELD_DELIMITER, 'b', 't', 'l'};
        // Offset 3 and length 3 select a, the delimiter and b, so the surrounding hdr and tl bytes
        // must not appear in the written output.
        final RecordsDelta delta = type.readDelta(message, 3, 3);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        type.writeDelta(delta, out);

        assertArrayEquals(new byte[] {'a', RecordsUtils.FIELD_DELIMITER, 'b'}, out.toByteArray());
    }

    @Test
    void applyingTheNoChangeDeltaGivesTheOldValue() throws Exception {
        final RecordsDeltaType type = new RecordsDeltaType();
        final RecordsImpl old = new RecordsImpl(new byte[] {'a', RecordsUtils.FIELD_DELIMITER, 'b'});

        // assertSame requires the very same instance, not an equal copy.
        assertSame(old, type.apply(old, type.noChange()));
    }
}
