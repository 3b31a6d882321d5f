/*
 * Checks time-based flushing after two time marks have been set between three messages.
 */
package com.dortaria.diffusion.messagequeue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Time-based flushing of the recovery buffer.
 */
class RecoveryBufferImplTest {

    @Test
    void flushToNewestMarkOfAFullTimeRingKeepsLaterMessages() {
        final RecoveryBufferImpl buffer = new RecoveryBufferImpl(8, 2);
        buffer.put(null);
        buffer.markTime(1024);
        buffer.put(null);
        buffer.markTime(2048);
        buffer.put(null);

        // Flushing to the newest mark, 2048, must leave only the message put after it; the
        // repeated flush must remove nothing more.
        buffer.flush(2048);
        buffer.flush(2048);

        assertEquals(1, buffer.size());
    }
}
