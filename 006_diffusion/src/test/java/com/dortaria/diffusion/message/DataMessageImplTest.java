/*
 * Tests a compressed TopicLoadMessage after it is rebuilt from its written buffer. Reading it and
 * then appending, or taking an internal duplicate, must each yield the original uncompressed text.
 */
package com.dortaria.diffusion.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.message.Encoding;

import org.junit.jupiter.api.Test;

class DataMessageImplTest {

    @Test
    void dataPutAfterReadingAReceivedCompressedMessageIsSent() throws Exception {
        final TopicLoadMessage received = receivedCompressed();
        // The body is read before the put; this order is the case under test.
        received.asString();
        received.put("b");
        received.setLocked(true);

        // Rebuilding from the write buffer shows that the appended "b" follows the 40 original
        // characters.
        assertEquals("a".repeat(40) + "b", new TopicLoadMessage(received.getBufferForWriting(null), null).asString());
    }

    @Test
    void anInternalCopyOfAReceivedCompressedMessageCanBeRead() throws Exception {
        final TopicLoadMessage received = receivedCompressed();
        received.setLocked(true);

        assertEquals("a".repeat(40), received.duplicateInternal().asString());
    }

    private static TopicLoadMessage receivedCompressed() throws Exception {
        // The 40 repeated characters give compression a repetitive payload to work on.
        final TopicLoadMessage sent = new TopicLoadMessage("a", 100);
        sent.setEncoding(Encoding.COMPRESS);
        sent.put("a".repeat(40));
        sent.setLocked(true);
        return new TopicLoadMessage(sent.getBufferForWriting(null), null);
    }
}
