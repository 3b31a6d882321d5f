/*
 * Writes a TopicPathSelector as its path string alone. On read, it rebuilds the selector by
 * passing that string to the injected parser's topicPathToSelector, so only the path survives a
 * round trip.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.client.topics.TopicPathSelector;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link TopicPathSelector}, written as its topic path.
 *
 */
public class TopicPathSelectorSerialiser extends AbstractSerialiser<TopicPathSelector> {

    private final TopicSelectorParser topicSelectorParser;

    /**
     * Constructor.
     */
    public TopicPathSelectorSerialiser(TopicSelectorParser topicSelectorParser) {
        super(TopicPathSelector.class);
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public void write(OutputStream out, TopicPathSelector value) throws IOException {
        // Only the path is encoded, so the reader needs nothing more than the parser to restore
        // the selector.
        EncodedDataCodec.writeString(out, value.getPath());
    }

    @Override
    public TopicPathSelector readUnchecked(InputStream in) throws IOException {
        String path = EncodedDataCodec.readString(in);
        // The result is whatever the parser returns for this path.
        return topicSelectorParser.topicPathToSelector(path);
    }
}
