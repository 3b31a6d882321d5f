/*
 * Holds one topic message built from a value or delta and caches the compressed and MQTT forms the
 * first time each is asked for. Duplicate views reuse these caches and only retarget the returned
 * message to another topic, so a message is converted once however many topics receive it.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Represents one topic message and compressed equivalent along with associated topic sources.
 */
@MultiplexerOnly
public class TopicMessageSourceImpl implements TopicMessageSource {
    public static TopicMessageSource createValueMessageSource(MessageMultiplexerTopic topic, IBytes valueOrDelta) {
        return new TopicMessageSourceImpl((byte) 4, topic, valueOrDelta.toByteArrayInternal());
    }

    public static TopicMessageSource createDeltaMessageSource(MessageMultiplexerTopic topic, IBytes valueOrDelta) {
        return new TopicMessageSourceImpl((byte) 5, topic, valueOrDelta.toByteArrayInternal());
    }

    private final TopicMessage uncompressed;
    /**
     * Filled lazily by messageFor and never reset; the cache is chosen by format type, so the
     * first format of each type to ask decides the cached result.
     */
    private TopicMessage compressed;
    private TopicMessage mqtt;

    protected TopicMessageSourceImpl(byte type, MessageMultiplexerTopic topic, byte[] valueOrDelta) {
        uncompressed = TopicMessage.create(type, topic, valueOrDelta, valueOrDelta);
        compressed = null;
        mqtt = null;
    }

    @Override
    public final TopicMessageSource duplicate(MessageMultiplexerTopic newTopic) {
        return new Duplicate(newTopic);
    }

    @Override
    public final TopicMessage messageFor(TopicMessageFormat format) {
        switch (format.getType()) {
            case ZLIB_COMPRRESSED:
                if (compressed == null) {
                    compressed = format.apply(uncompressed);
                }
                return compressed;
            case MQTT:
                if (mqtt == null) {
                    mqtt = format.apply(uncompressed);
                }
                return mqtt;
            default:
                // Uncompressed formats get the original message without apply being called.
                return uncompressed;
        }
    }

    @Override
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public final byte[] valueOrDelta() {
        return uncompressed.getValueOrDelta();
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "(" + uncompressed + ")";
    }

    private final class Duplicate implements TopicMessageSource {
        private final MessageMultiplexerTopic topic;

        private Duplicate(MessageMultiplexerTopic topic) {
            this.topic = topic;
        }

        @Override
        public TopicMessageSource duplicate(MessageMultiplexerTopic newTopic) {
            // Duplicating a duplicate wraps the same outer source, so no chains form and the
            // caches stay shared.
            return new Duplicate(newTopic);
        }

        @Override
        public TopicMessage messageFor(TopicMessageFormat format) {
            // Uses the outer source's cached message for the format, then duplicates it for this
            // view's topic on every call.
            return TopicMessageSourceImpl.this.messageFor(format).duplicate(topic);
        }

        @Override
        public byte[] valueOrDelta() {
            // Bytes are not retargeted; duplicates share the outer source's value or delta.
            return TopicMessageSourceImpl.this.valueOrDelta();
        }

        @Override
        public String toString() {
            return TopicMessageSourceImpl.this + " adapted for " + topic + ")";
        }
    }
}
