/*
 * Checks that WebSocketFrameCodec reads a frame whose payload length equals the size limit it was
 * given, decoding the payload with a text deserialiser.
 */
package com.dortaria.diffusion.comms.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser.Deserialised;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Frames as a client receives them from the server.
 */
class WebSocketFrameCodecTest {

    /**
     * Reads all remaining bytes as UTF-8 text, so the decoded result is the whole payload.
     */
    private static final AbstractByteBufferDeserialiser<String> TEXT = new AbstractByteBufferDeserialiser<String>() {
        @Override
        protected Deserialised<String> doRead(ByteBuffer source) {
            final byte[] bytes = new byte[source.remaining()];
            source.get(bytes);
            return success(new String(bytes, StandardCharsets.UTF_8));
        }
    };

    @Test
    void readsAFrameOfExactlyTheMaximumMessageSize() throws Exception {
        final ByteBuffer frame = ByteBuffer.wrap(new byte[] {(byte) 0x82, 4, 'd', 'a', 't', 'a'});

        // The payload is four bytes and the codec is given 4, so the frame sits exactly at the
        // limit and must still decode to data.
        assertEquals("data", new WebSocketFrameCodec(TEXT, 4, true).readFrame(frame, code -> null));
    }
}
