/*
 * Turns a source topic message into the form an output needs; Type tells TopicMessageSourceImpl
 * which cached copy to use.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;

public interface TopicMessageFormat {
    /**
     * The message format.
     */
    enum Type {
        UNCOMPRESSED,
        ZLIB_COMPRRESSED,
        MQTT
    }

    TopicMessageFormat UNCOMPRESSED_FORMAT = new TopicMessageFormat() {
        @Override
        public Type getType() {
            return Type.UNCOMPRESSED;
        }

        @Override
        public TopicMessage apply(TopicMessage original) {
            // The uncompressed format passes messages through unchanged.
            return original;
        }

        @Override
        public TopicMessage createDeltaMessage(MessageMultiplexerTopic topic, IBytes delta) {
            final byte[] bs = delta.toByteArrayInternal();
            // The delta bytes are given twice, with type byte 5, the same type the delta source
            // factory uses.
            return TopicMessage.create((byte) 5, topic, bs, bs);
        }
    };

    Type getType();

    TopicMessage apply(TopicMessage original);

    TopicMessage createDeltaMessage(MessageMultiplexerTopic topic, IBytes delta);
}
