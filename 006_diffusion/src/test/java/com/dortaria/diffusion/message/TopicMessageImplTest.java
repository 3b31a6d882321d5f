package com.dortaria.diffusion.message;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/**
 * A public duplicate of a message that needs an ack is a new message with its own ack id.
 */
class TopicMessageImplTest {

    @Test
    void aDuplicateHasItsOwnAckId() throws Exception {
        final DeltaMessage message = new DeltaMessage("a", 100);
        final String ackId = message.setAckRequired();

        assertNotEquals(ackId, message.duplicate().getAckId());
    }
}
