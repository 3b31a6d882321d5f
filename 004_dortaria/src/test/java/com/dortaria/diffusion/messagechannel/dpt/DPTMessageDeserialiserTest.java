/*
 * Checks that the deserialiser throws MaxMessageSizeException as soon as it reads a length above
 * its maximum.
 */
package com.dortaria.diffusion.messagechannel.dpt;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * DPT messages as read from channel input.
 */
class DPTMessageDeserialiserTest {

    @Test
    void rejectsAnOversizedMessageOnceItsLengthArrives() {
        final ByteBuffer input = ByteBuffer.allocate(10);
        // Ten bytes led by the int 1000, which exceeds the maximum of 100 passed below; flip
        // readies the buffer for reading.
        input.putInt(1000).put((byte) 0x15).put((byte) 0).putInt(0).flip();

        final DPTMessageDeserialiser deserialiser = new DPTMessageDeserialiser(null, 100);

        assertThrows(MaxMessageSizeException.class, () -> deserialiser.read(input));
    }
}
