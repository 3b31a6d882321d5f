/*
 * Encodes a TopicSelectionEvent as its selector's expression string followed by one byte for the
 * selection type, and decodes it in the same order. On decoding, the injected parser rebuilds the
 * selector from that string, so the selector travels as text and is parsed again on each read. The
 * type byte uses the converter held by TopicSelectionTypeSerialiser, so both serialisers agree on
 * the byte values.
 */
package com.dortaria.diffusion.hazelcast.serialisers;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selections.TopicSelectionEvent;
import com.dortaria.diffusion.topics.selections.TopicSelectionType;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser/deserialiser for {@link TopicSelectionEvent}.
 */
@Immutable
public final class TopicSelectionEventSerialiser extends AbstractSerialiser<TopicSelectionEvent> {
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Constructor.
     *
     * @param topicSelectorParser the topic selector parser
     */
    public TopicSelectionEventSerialiser(ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public void write(OutputStream out, TopicSelectionEvent event) throws IOException {
        // The string must be written before the byte because readUnchecked reads them in that
        // order; changing the order on one side only would misread the stream.
        EncodedDataCodec.writeString(out, event.getSelector().getExpression());
        EncodedDataCodec.writeByte(out,
            TopicSelectionTypeSerialiser.TOPIC_SELECTION_TYPE_CONVERTER.toByte(event.getSelectionType()));
    }

    @Override
    protected TopicSelectionEvent readUnchecked(InputStream in) throws IOException {
        final String selectorExpression = EncodedDataCodec.readString(in);
        final InternalTopicSelector selector = topicSelectorParser.parse(selectorExpression);
        final TopicSelectionType action =
            TopicSelectionTypeSerialiser.TOPIC_SELECTION_TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        return new TopicSelectionEvent(selector, action);
    }
}
